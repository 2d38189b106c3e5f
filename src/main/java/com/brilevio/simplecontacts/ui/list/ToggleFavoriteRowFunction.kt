/*
 * Supplies the row's favorite-toggle callback, kept by remember so the same lambda survives
 * recomposition until a different view model is passed.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.brilevio.simplecontacts.domain.ContactSummary

@Composable
internal fun ToggleFavoriteRowFunction(viewModel: ContactListViewModel): (ContactSummary) -> Unit =
    remember(viewModel) {
        { summary -> viewModel.toggleFavorite(summary) }
    }
