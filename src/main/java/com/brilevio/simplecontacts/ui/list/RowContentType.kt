/*
 * Adapts a per-item content-type function into a lookup by index over items for a lazy list.
 */
package com.brilevio.simplecontacts.ui.list

internal class RowContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
