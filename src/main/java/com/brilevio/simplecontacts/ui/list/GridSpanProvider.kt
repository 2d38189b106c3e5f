/*
 * Turns a per-item span function into the index-based form that takes a LazyGridItemSpanScope,
 * looking up items[index] and passing the scope through unchanged.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class GridSpanProvider(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
