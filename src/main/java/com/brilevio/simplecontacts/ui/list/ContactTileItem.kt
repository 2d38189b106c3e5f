/*
 * Grid counterpart of the row item: draws the contact tile at an index, wiring the open callback
 * and the view model's favorite toggle into ContactTile.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.brilevio.simplecontacts.domain.ContactSummary

internal class ContactTileItem(
    private val items: List<Any?>,
    private val onOpenContact: (ContactSummary) -> Unit,
    private val viewModel: ContactListViewModel,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val summary = items[index] as ContactSummary
        // The toggle is remembered per view model, so recompositions reuse the same lambda.
        val toggleFavorite = ToggleFavoriteTileFunction(viewModel)
        ContactTile(
            summary = summary,
            onOpen = { onOpenContact(summary) },
            onToggleFavorite = toggleFavorite,
        )
    }
}
