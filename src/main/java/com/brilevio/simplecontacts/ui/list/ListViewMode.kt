/*
 * The two layouts the contact list switches between: ROWS or PHOTOS.
 */
package com.brilevio.simplecontacts.ui.list

enum class ListViewMode {
    ROWS,
    PHOTOS,
}
