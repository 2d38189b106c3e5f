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

/**
 * This also matches an empty string; the at-least-one-digit rule is checked separately.
 */
private val ALLOWED_PHONE = Regex("^[0-9+()\\-\\s]*$")

private val EMAIL = Regex("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$")

/** Plain, synchronous draft validation of the trimmed name, phone and email. */
fun validateDraft(name: String, phone: String, email: String): DraftValidation {
    val trimmedName = name.trim()
    val trimmedPhone = phone.trim()
    val trimmedEmail = email.trim()

    val nameError = if (trimmedName.isEmpty()) "Name is required" else null

    val phoneError = when {
        // A blank phone is allowed.
        trimmedPhone.isEmpty() -> null
        !ALLOWED_PHONE.matches(trimmedPhone) -> "Phone may only contain digits, +, spaces, ( and )"
        // Reached only after the charset check, so "+ ()" gets this message.
        trimmedPhone.none { it.isDigit() } -> "Phone needs at least one digit"
        else -> null
    }

    val emailError = when {
        trimmedEmail.isEmpty() -> null
        !EMAIL.matches(trimmedEmail) -> "Enter a valid email address"
        else -> null
    }

    return DraftValidation(nameError, phoneError, emailError)
}

/** Trimmed display name. */
fun normalizeName(name: String): String = name.trim()

/** Trimmed phone, or null when blank. */
fun normalizePhone(phone: String): String? = phone.trim().ifEmpty { null }

/** Trimmed email, or null when blank. */
fun normalizeEmail(email: String): String? = email.trim().ifEmpty { null }

/** Trimmed notes, or null when blank. */
fun normalizeNotes(notes: String): String? = notes.trim().ifEmpty { null }
