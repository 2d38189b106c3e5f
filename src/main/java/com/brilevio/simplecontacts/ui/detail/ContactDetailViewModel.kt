/*
 * Holds the detail screen's state for one contact and passes its actions to the repository.
 * Creating it records the contact as opened. The screen must call reload to fill in the details,
 * and toggleFavorite depends on that: it does nothing until details exist. Each action runs in
 * viewModelScope and writes a new copy of the state into one StateFlow.
 */
package com.brilevio.simplecontacts.ui.detail

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.domain.ContactRef
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ContactDetailViewModel(
    private val repository: ContactRepository,
    private val ref: ContactRef,
) : ViewModel() {
    private val _ui = MutableStateFlow(ContactDetailUi())
    val ui: StateFlow<ContactDetailUi> = _ui.asStateFlow()

    init {
        // Opening the contact puts it first on the Recent tab.
        viewModelScope.launch { repository.recordOpened(ref) }
    }

    /**
     * Stores whatever getDetails returns, null included, and clears loading.
     */
    fun reload() {
        viewModelScope.launch {
            val details = repository.getDetails(ref)
            _ui.value = _ui.value.copy(loading = false, details = details)
        }
    }

    fun toggleFavorite() {
        // Reads favorite from the state at tap time and writes its negation, then reloads to show
        // the stored value.
        val details = _ui.value.details ?: return
        viewModelScope.launch {
            repository.setFavorite(ref, !details.favorite)
            reload()
        }
    }

    fun delete(onDeleted: () -> Unit) {
        // The flag is set before the launch, so a second tap returns here. On success it stays
        // set.
        if (_ui.value.deleting) return
        _ui.value = _ui.value.copy(deleting = true, error = null)
        viewModelScope.launch {
            try {
                repository.delete(ref)
                onDeleted()
            } catch (exception: Exception) {
                Log.e("ContactDetail", "Could not delete contact", exception)
                _ui.value = _ui.value.copy(deleting = false, error = exception.message ?: "Could not delete this contact.")
            }
        }
    }

    companion object {
        fun factory(repository: ContactRepository, ref: ContactRef): ViewModelProvider.Factory =
            viewModelFactory {
                initializer { ContactDetailViewModel(repository, ref) }
            }
    }
}
