/*
 * Backs a form that creates or edits a contact. All form state lives in one StateFlow. When given
 * a reference, it loads the existing contact. It validates and saves a draft through the
 * repository and tracks a temporary pending photo file. Field setters clear their own error. Save
 * validates, marks saving, then picks a PhotoChange and either the app-store or the phone-store
 * path. The finished flag is set by discard and by a successful save, and it tells onCleared
 * whether the pending photo file still needs deleting.
 */
package com.brilevio.simplecontacts.ui.form

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.domain.ContactDraft
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.domain.PhoneEditTarget
import com.brilevio.simplecontacts.domain.PhotoChange
import com.brilevio.simplecontacts.domain.store
import com.brilevio.simplecontacts.domain.validateDraft
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactFormViewModel(
    private val repository: ContactRepository,
    private val ref: ContactRef?
) : ViewModel() {
    /**
     * Filled only from loaded details, and passed back only when saving an existing phone contact.
     */
    private var phoneTarget: PhoneEditTarget? = null
    private var finished = false

    /**
     * Loading and edit mode start true whenever a reference is given; a new contact defaults both
     * store and destination to APP.
     */
    private val _ui = MutableStateFlow(
        ContactFormUi(
            loading = ref != null,
            isEdit = ref != null,
            store = ref?.store ?: ContactStore.APP,
            destination = ref?.store ?: ContactStore.APP
        )
    )
    val ui: StateFlow<ContactFormUi> = _ui.asStateFlow()

    init {
        if (ref != null) {
            viewModelScope.launch {
                val contact = repository.getDetails(ref)
                // A null result ends loading with an error message and leaves the fields empty.
                if (contact == null) {
                    _ui.value = _ui.value.copy(loading = false, error = "This contact no longer exists.")
                } else {
                    phoneTarget = contact.phoneTarget
                    _ui.value = _ui.value.copy(
                        loading = false,
                        isEdit = true,
                        store = contact.store,
                        destination = contact.store,
                        name = contact.name,
                        phone = contact.phone.orEmpty(),
                        email = contact.email.orEmpty(),
                        notes = contact.notes.orEmpty(),
                        existingPhoto = contact.photo
                    )
                }
            }
        }
    }

    fun onNameChange(value: String) { _ui.value = _ui.value.copy(name = value, nameError = null) }
    fun onPhoneChange(value: String) { _ui.value = _ui.value.copy(phone = value, phoneError = null) }
    fun onEmailChange(value: String) { _ui.value = _ui.value.copy(email = value, emailError = null) }
    fun onNotesChange(value: String) { _ui.value = _ui.value.copy(notes = value) }

    fun setDestination(destination: ContactStore) {
        // The destination cannot change in edit mode, because saving an existing contact follows
        // the reference's own kind.
        if (!_ui.value.isEdit) _ui.value = _ui.value.copy(destination = destination)
    }

    fun setPendingPhoto(file: File) {
        val current = _ui.value.pendingPhoto
        // Deletes the previous pending file unless the same path is set again, so replacing a
        // photo leaves no stale cache file.
        if (current?.absolutePath != file.absolutePath) current?.delete()
        _ui.value = _ui.value.copy(pendingPhoto = file, photoRemoved = false)
    }

    fun removePhoto() {
        _ui.value.pendingPhoto?.delete()
        // photoRemoved becomes true only if there is a saved photo; dropping just a pending photo
        // results in Keep on save.
        _ui.value = _ui.value.copy(pendingPhoto = null, photoRemoved = _ui.value.existingPhoto != null)
    }

    fun discard() {
        finished = true
        _ui.value.pendingPhoto?.delete()
        _ui.value = _ui.value.copy(pendingPhoto = null)
    }

    fun save(onSaved: () -> Unit) {
        val current = _ui.value
        // Ignores repeated calls while a save is still running.
        if (current.saving) return

        val validation = validateDraft(current.name, current.phone, current.email)
        if (!validation.isValid) {
            _ui.value = current.copy(
                nameError = validation.nameError,
                phoneError = validation.phoneError,
                emailError = validation.emailError
            )
            return
        }

        // Saving is set before the coroutine starts, so the guard above blocks a second save right
        // away.
        _ui.value = current.copy(nameError = null, phoneError = null, emailError = null, saving = true, error = null)
        viewModelScope.launch {
            try {
                // Uses the snapshot taken when save was called, so edits typed during the save are
                // not included.
                val draft = ContactDraft(current.name, current.phone, current.email, current.notes)
                // A pending photo takes priority over removal, for example after removing and then
                // picking a new one.
                val photo = when {
                    current.pendingPhoto != null -> PhotoChange.Replace(current.pendingPhoto)
                    current.photoRemoved -> PhotoChange.Remove
                    else -> PhotoChange.Keep
                }
                if (ref == null) {
                    if (current.destination == ContactStore.APP) {
                        repository.saveAppContact(null, draft, photo)
                    } else {
                        repository.savePhoneContact(null, null, draft, photo)
                    }
                } else when (ref) {
                    is ContactRef.App -> repository.saveAppContact(ref.id, draft, photo)
                    is ContactRef.Phone -> repository.savePhoneContact(ref, phoneTarget, draft, photo)
                }
                // Marks the pending photo as consumed by the save, so onCleared will not delete it
                // again.
                finished = true
                current.pendingPhoto?.delete()
                _ui.value = _ui.value.copy(pendingPhoto = null, saving = false)
                onSaved()
            } catch (exception: Exception) {
                Log.e("ContactForm", "Could not save contact", exception)
                _ui.value = _ui.value.copy(
                    saving = false,
                    error = exception.message ?: "Could not save this contact."
                )
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Deletes a pending photo left over when the form closes without saving or discarding.
        if (!finished) _ui.value.pendingPhoto?.delete()
    }

    companion object {
        fun factory(repository: ContactRepository, ref: ContactRef?): ViewModelProvider.Factory =
            viewModelFactory {
                // Binds the given repository and reference into each created view model.
                initializer { ContactFormViewModel(repository, ref) }
            }
    }
}
