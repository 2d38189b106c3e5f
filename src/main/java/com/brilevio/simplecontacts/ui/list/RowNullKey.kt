/*
 * Row-side function that returns null whatever item it receives.
 */
package com.brilevio.simplecontacts.ui.list

internal object RowNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
