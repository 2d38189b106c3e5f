/*
 * The three list tabs, each carrying its display label text.
 */
package com.brilevio.simplecontacts.ui.list

enum class ListTab(val label: String) {
    CONTACTS("Contacts"),
    RECENT("Recent"),
    FAVORITES("Favorites"),
}
