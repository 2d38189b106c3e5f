package com.brilevio.simplecontacts.domain

/** One row of the list; phone and email are null when absent. */
data class ContactSummary(
    val ref: ContactRef,
    val store: ContactStore,
    val name: String,
    val phone: String?,
    val email: String?,
    val photo: PhotoSource?,
    val favorite: Boolean,
)
