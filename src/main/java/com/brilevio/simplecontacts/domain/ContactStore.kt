package com.brilevio.simplecontacts.domain

/** Where a contact lives: the app's private store or the phone's address book. */
enum class ContactStore(val label: String) { APP("App"), PHONE("Phone") }
