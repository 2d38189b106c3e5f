package com.brilevio.simplecontacts.domain

/** Data row ids of a phone contact's fields (null when the field has no row) and the raw contact to write to. */
data class PhoneEditTarget(
    val nameId: Long?,
    val phoneId: Long?,
    val emailId: Long?,
    val noteId: Long?,
    val rawContactId: Long,
    val photoRawId: Long?,
)
