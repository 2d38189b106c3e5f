package com.brilevio.simplecontacts.domain

/** Identity is either an app id or a device (contactId, lookupKey) pair. */
sealed interface ContactRef {
    data class App(val id: Long) : ContactRef
    data class Phone(val contactId: Long, val lookupKey: String) : ContactRef

    /**
     * Prefixes keep keys from the two stores distinct: App(5) gives "app:5".
     */
    val stableKey: String
        get() = when (this) {
            is App -> "app:$id"
            is Phone -> "phone:$contactId:$lookupKey"
        }
}
