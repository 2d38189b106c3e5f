/*
 * Gives a query callback that forwards to setQuery, remembered so the lambda stays the same until
 * the view model changes.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun SetQueryFunction(viewModel: ContactListViewModel): (String) -> Unit =
    remember(viewModel) {
        { query -> viewModel.setQuery(query) }
    }
