package com.brilevio.simplecontacts.domain

/** Field messages from validateDraft; null means the field is fine. */
data class DraftValidation(
    val nameError: String?,
    val phoneError: String?,
    val emailError: String?,
) {
    val isValid: Boolean get() = nameError == null && phoneError == null && emailError == null
}
