/*
 * Holds a fixed snapshot of the contacts permission flags, while request and openSettings call the
 * actions supplied when it was built.
 */
package com.brilevio.simplecontacts.ui.permission

class ContactsPermissionState(
    val readGranted: Boolean,
    val writeGranted: Boolean,
    val requested: Boolean,
    val permanentlyDenied: Boolean,
    private val requestAction: () -> Unit,
    private val settingsAction: () -> Unit,
) {
    fun request() = requestAction()

    fun openSettings() = settingsAction()
}
