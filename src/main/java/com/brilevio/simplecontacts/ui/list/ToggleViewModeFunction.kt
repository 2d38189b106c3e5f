/*
 * Remembered callback that calls toggleViewMode on the view model and stays the same lambda across
 * recompositions.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun ToggleViewModeFunction(viewModel: ContactListViewModel): () -> Unit =
    remember(viewModel) {
        { viewModel.toggleViewMode() }
    }
