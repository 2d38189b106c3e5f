package com.brilevio.simplecontacts.domain

/**
 * Nullable fields mean the value is absent; phoneTarget defaults to null and favorite to false.
 */
data class ContactDetails(
    val ref: ContactRef,
    val store: ContactStore,
    val name: String,
    val phone: String?,
    val email: String?,
    val notes: String?,
    val photo: PhotoSource?,
    /** Target for editing the contact's phone number, if any. */
    val phoneTarget: PhoneEditTarget? = null,
    val favorite: Boolean = false,
)
