package com.brilevio.simplecontacts.ui.form

import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.domain.PhotoSource
import java.io.File

/** The form's state: the fields, their messages, and the photo as it stands and as it will be saved. */
data class ContactFormUi(
    val loading: Boolean = false,
    val isEdit: Boolean = false,
    val store: ContactStore = ContactStore.APP,
    val destination: ContactStore = ContactStore.APP,
    val name: String = "",
    val phone: String = "",
    val email: String = "",
    val notes: String = "",
    val nameError: String? = null,
    val phoneError: String? = null,
    val emailError: String? = null,
    val existingPhoto: PhotoSource? = null,
    val pendingPhoto: File? = null,
    val photoRemoved: Boolean = false,
    val saving: Boolean = false,
    val error: String? = null,
) {
    /** An edit stays in its store; a new contact goes to the chosen destination. */
    val targetStore: ContactStore get() = if (isEdit) store else destination

    /** A pending file shows before the existing photo; a removed photo shows none. */
    val displayPhoto: PhotoSource?
        get() = pendingPhoto?.let { PhotoSource.LocalFile(it) } ?: existingPhoto.takeUnless { photoRemoved }
}
