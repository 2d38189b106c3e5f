package com.brilevio.simplecontacts.domain

/** The store a contact lives in, derived from its identity. */
val ContactRef.store: ContactStore
    get() = when (this) {
        is ContactRef.App -> ContactStore.APP
        is ContactRef.Phone -> ContactStore.PHONE
    }
