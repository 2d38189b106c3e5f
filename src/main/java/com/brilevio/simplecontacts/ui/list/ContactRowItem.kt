/*
 * Draws the contact row at a given list index, pairing the shared items list with the view model's
 * favorite toggle and an open callback.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.brilevio.simplecontacts.domain.ContactSummary

internal class ContactRowItem(
    private val items: List<Any?>,
    private val onOpenContact: (ContactSummary) -> Unit,
    private val viewModel: ContactListViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The cast fails if the entry at this index is not a ContactSummary.
        val summary = items[index] as ContactSummary
        val toggleFavorite = ToggleFavoriteRowFunction(viewModel)
        ContactRow(
            summary = summary,
            onOpen = { onOpenContact(summary) },
            onToggleFavorite = toggleFavorite,
        )
    }
}
