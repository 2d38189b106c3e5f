/*
 * Builds the detail and edit navigation routes for a ContactRef, with one path shape for each kind
 * of ref.
 */
package com.brilevio.simplecontacts.ui.navigation

import android.net.Uri
import com.brilevio.simplecontacts.domain.ContactRef

fun ContactRef.detailRoute(): String = when (this) {
    is ContactRef.App -> "detail/app/$id"
    is ContactRef.Phone -> "detail/phone/$contactId?lookupKey=${Uri.encode(lookupKey)}"
}

fun ContactRef.editRoute(): String = when (this) {
    is ContactRef.App -> "edit/app/$id"
    is ContactRef.Phone -> "edit/phone/$contactId?lookupKey=${Uri.encode(lookupKey)}"
}
