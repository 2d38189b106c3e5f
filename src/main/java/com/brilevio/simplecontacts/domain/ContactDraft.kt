package com.brilevio.simplecontacts.domain

data class ContactDraft(
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
) {
    /**
     * Only name, phone and email are validated; notes are never checked.
     */
    fun validate(): DraftValidation = validateDraft(name, phone, email)
}
