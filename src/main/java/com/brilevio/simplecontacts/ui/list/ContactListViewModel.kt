/*
 * Keeps the list screen's tab, chip, query and view mode as StateFlows, and derives the shown
 * contacts from them and the repository's two contact flows. The setters only write a flow, and
 * visibleContacts recomputes whenever any of its five inputs changes. Favorites, phone loading,
 * import and export go to the repository in viewModelScope. Import and export report their outcome
 * through a one-shot message channel.
 */
package com.brilevio.simplecontacts.ui.list

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brilevio.simplecontacts.SimpleContactsApplication
import com.brilevio.simplecontacts.domain.ContactChip
import com.brilevio.simplecontacts.domain.ContactSummary
import com.brilevio.simplecontacts.domain.filterContacts
import com.brilevio.simplecontacts.domain.filterFavoriteContacts
import com.brilevio.simplecontacts.domain.filterRecentContacts
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The list screen's state; made by viewModel() and reaching the repository through the application. */
class ContactListViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = (application as SimpleContactsApplication).repository

    private val _tab = MutableStateFlow(ListTab.CONTACTS)
    val tab: StateFlow<ListTab> = _tab.asStateFlow()
    private val _chip = MutableStateFlow(ContactChip.ALL)
    val chip: StateFlow<ContactChip> = _chip.asStateFlow()
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()
    private val _viewMode = MutableStateFlow(ListViewMode.ROWS)
    val viewMode: StateFlow<ListViewMode> = _viewMode.asStateFlow()

    /**
     * Buffered, so texts sent while nothing collects wait for the next collector. receiveAsFlow
     * hands each text to one collector only.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)
    /** Snackbar texts, each shown once. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /**
     * Eager sharing keeps the value current even with no collectors, and it stays an empty list
     * until all five flows have emitted. The chip filters only the Contacts tab. Recent starts
     * from the repository's recent list rather than all contacts. The query applies on every tab.
     */
    val visibleContacts: StateFlow<List<ContactSummary>> =
        combine(_tab, _chip, _query, repository.contacts, repository.recentContacts) { tab, chip, query, all, recent ->
            when (tab) {
                ListTab.CONTACTS -> filterContacts(all, chip, query)
                ListTab.RECENT -> filterRecentContacts(recent, query)
                ListTab.FAVORITES -> filterFavoriteContacts(all, query)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun setTab(tab: ListTab) { _tab.value = tab }
    fun setChip(chip: ContactChip) { _chip.value = chip }
    fun setQuery(query: String) { _query.value = query }

    fun toggleViewMode() {
        _viewMode.value = if (_viewMode.value == ListViewMode.ROWS) ListViewMode.PHOTOS else ListViewMode.ROWS
    }

    /** Loads the phone's contacts; without read access there are none. */
    fun loadPhoneIfAllowed() {
        viewModelScope.launch { repository.loadPhoneContacts() }
    }

    /**
     * Negates the favorite flag as it was in the summary the user tapped.
     */
    fun toggleFavorite(summary: ContactSummary) = toggleFavorite(summary, !summary.favorite)

    fun toggleFavorite(summary: ContactSummary, favorite: Boolean) {
        viewModelScope.launch { repository.setFavorite(summary.ref, favorite) }
    }

    /**
     * For example, a count of 1 gives "Exported 1 contact", while 0 or 3 take the plural.
     */
    fun exportContacts(uri: Uri) = report("Export failed") {
        val count = repository.exportContacts(uri)
        "Exported $count ${if (count == 1) "contact" else "contacts"}"
    }

    fun importContacts(uri: Uri) = report("Import failed") {
        val count = repository.importContacts(uri)
        "Imported $count ${if (count == 1) "contact" else "contacts"}"
    }

    /**
     * Runs work and turns any thrown exception into the failure text, so each call sends exactly
     * one message.
     */
    private fun report(failure: String, work: suspend () -> String) {
        viewModelScope.launch {
            val message = try {
                work()
            } catch (exception: Exception) {
                Log.e("ContactList", failure, exception)
                failure
            }
            _messages.send(message)
        }
    }
}
