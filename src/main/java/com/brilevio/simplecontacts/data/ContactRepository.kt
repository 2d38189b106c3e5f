/*
 * Joins the app's own Room contacts and the phone's provider contacts into shared flows and into
 * calls that branch on the ContactRef subtype. The app side updates itself through the DAO's
 * observing queries. The phone side is a snapshot in phoneContacts, refreshed whenever
 * phoneStore.changes emits and after each phone save. Saves normalize every draft field before
 * writing, and an app contact's photo is a file whose path sits in its row, so the row and the
 * file are changed or removed together. Export and import go through VCard and read or write the
 * chosen document through the content resolver on the IO dispatcher.
 */
package com.brilevio.simplecontacts.data

import android.content.Context
import android.net.Uri
import com.brilevio.simplecontacts.data.local.AppContactDao
import com.brilevio.simplecontacts.data.local.AppContactEntity
import com.brilevio.simplecontacts.data.local.RecentContactEntity
import com.brilevio.simplecontacts.data.phone.PhoneContactStore
import com.brilevio.simplecontacts.data.photo.ContactPhotoStore
import com.brilevio.simplecontacts.domain.ContactDetails
import com.brilevio.simplecontacts.domain.ContactDraft
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.domain.ContactSummary
import com.brilevio.simplecontacts.domain.PhoneEditTarget
import com.brilevio.simplecontacts.domain.PhotoChange
import com.brilevio.simplecontacts.domain.PhotoSource
import com.brilevio.simplecontacts.domain.normalizeEmail
import com.brilevio.simplecontacts.domain.normalizeName
import com.brilevio.simplecontacts.domain.normalizeNotes
import com.brilevio.simplecontacts.domain.normalizePhone
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Both stores behind one API: the app's own contacts (Room) and the phone's (contacts provider). */
class ContactRepository(
    private val context: Context,
    private val dao: AppContactDao,
    private val photoStore: ContactPhotoStore,
    private val phoneStore: PhoneContactStore,
) {
    /**
     * The phone store's last listed summaries. It starts empty and only loadPhoneContacts replaces
     * it, so contacts holds app contacts alone until the first load.
     */
    private val phoneContacts = MutableStateFlow<List<ContactSummary>>(emptyList())

    /** Contacts of both stores, unordered; the list orders them. */
    val contacts: Flow<List<ContactSummary>> =
        combine(dao.observeAll().map { rows -> rows.map { it.toSummary() } }, phoneContacts) { app, phone -> app + phone }

    /** Opened contacts that still exist, newest first. */
    val recentContacts: Flow<List<ContactSummary>> =
        combine(contacts, dao.observeRecentKeys()) { all, keys ->
            val byKey = all.associateBy { it.ref.stableKey }
            // A key whose contact is gone from both stores maps to null and drops out. Because the
            // DAO gives keys newest first, the result keeps that order: two keys with only the
            // second one's contact present yield just that contact.
            keys.mapNotNull(byKey::get)
        }

    init {
        // Changes to the phone's contacts, made here or elsewhere, reload the phone side.
        CoroutineScope(SupervisorJob() + Dispatchers.Main).launch {
            // Each emission reloads the whole phone list rather than patching it, on the main
            // dispatcher.
            phoneStore.changes.collect { loadPhoneContacts() }
        }
    }

    /** Reloads the phone side; it is empty without read access. */
    suspend fun loadPhoneContacts() {
        phoneContacts.value = phoneStore.listSummaries()
    }

    /**
     * For app refs, details are built here from the Room row, with a stored photo path turned into
     * a LocalFile source. Phone refs are handed wholly to the phone store. Null means the contact
     * no longer exists.
     */
    suspend fun getDetails(ref: ContactRef): ContactDetails? = when (ref) {
        is ContactRef.App -> dao.get(ref.id)?.let { row ->
            ContactDetails(ref, ContactStore.APP, row.name, row.phone, row.email, row.notes, row.photo(), favorite = row.favorite)
        }
        is ContactRef.Phone -> phoneStore.getDetails(ref.contactId, ref.lookupKey)
    }

    suspend fun saveAppContact(id: Long?, draft: ContactDraft, photo: PhotoChange): Long {
        // Editing a row that was deleted in the meantime fails here instead of inserting a new
        // one. The old row also supplies the photo path and favorite flag, which the draft does
        // not carry.
        val existing = id?.let { dao.get(it) ?: error("This contact no longer exists.") }
        val row = AppContactEntity(
            id = id ?: 0,
            name = normalizeName(draft.name),
            phone = normalizePhone(draft.phone),
            email = normalizeEmail(draft.email),
            notes = normalizeNotes(draft.notes),
            photoPath = existing?.photoPath,
            favorite = existing?.favorite ?: false,
        )
        // A new row has id 0, so Room generates the key and insert returns it. An edit keeps the
        // given id.
        val savedId = if (existing == null) dao.insert(row) else row.id.also { dao.update(row) }
        val photoPath = when (photo) {
            // Keep returns at once: the row written above already holds the old photo path, and no
            // file is touched.
            PhotoChange.Keep -> return savedId
            PhotoChange.Remove -> null
            is PhotoChange.Replace -> withContext(Dispatchers.IO) { photoStore.save(savedId, photo.file).path }
        }
        // The second write stores the new path (null on Remove) under the saved id, which for a
        // new contact is only known after the insert.
        dao.update(row.copy(id = savedId, photoPath = photoPath))
        // The old file is deleted only after the row points elsewhere. For a new contact existing
        // is null, so nothing is deleted.
        photoStore.delete(existing?.photoPath)
        return savedId
    }

    /**
     * A null ref creates a new raw contact with no account; otherwise target carries the data row
     * ids to change. Either way the phone list is reloaded at the end, so the caller sees the save
     * without waiting for a change notification.
     */
    suspend fun savePhoneContact(ref: ContactRef.Phone?, target: PhoneEditTarget?, draft: ContactDraft, photo: PhotoChange) {
        val name = normalizeName(draft.name)
        val phone = normalizePhone(draft.phone)
        val email = normalizeEmail(draft.email)
        val notes = normalizeNotes(draft.notes)
        if (ref == null) {
            val rawContactId = phoneStore.create(name, phone, email, notes)
            // A new contact can only take a photo on Replace; Keep and Remove have nothing to act
            // on.
            if (photo is PhotoChange.Replace) phoneStore.writePhoto(rawContactId, photo.file)
        } else {
            phoneStore.update(target, name, phone, email, notes)
            // With no target the photo is left alone. Replace writes to the raw contact that holds
            // the current photo, or to the edited raw contact when there is no photo.
            if (target != null) when (photo) {
                PhotoChange.Keep -> Unit
                PhotoChange.Remove -> target.photoRawId?.let { phoneStore.removePhoto(it) }
                is PhotoChange.Replace -> phoneStore.writePhoto(target.photoRawId ?: target.rawContactId, photo.file)
            }
        }
        loadPhoneContacts()
    }

    suspend fun setFavorite(ref: ContactRef, favorite: Boolean) {
        // An app contact's favorite lives in its Room row; a phone contact uses the provider's
        // starred flag.
        when (ref) {
            is ContactRef.App -> dao.setFavorite(ref.id, favorite)
            is ContactRef.Phone -> phoneStore.setStarred(ref.contactId, favorite)
        }
    }

    suspend fun delete(ref: ContactRef) {
        when (ref) {
            is ContactRef.App -> {
                // The row is read before it is deleted so its photo file can be removed
                // afterwards. A missing row gives a null path, and no file is deleted.
                val existing = dao.get(ref.id)
                dao.delete(ref.id)
                photoStore.delete(existing?.photoPath)
            }
            is ContactRef.Phone -> phoneStore.delete(ref.contactId)
        }
    }

    /** Remembers that the contact was opened now, for the Recent tab. */
    suspend fun recordOpened(ref: ContactRef) {
        // stableKey is the primary key and inserts use REPLACE, so reopening a contact moves it to
        // the top instead of adding a second entry.
        dao.recordOpened(RecentContactEntity(ref.stableKey, System.currentTimeMillis()))
    }

    /** Writes every contact of both stores to [uri] as vCard text; returns how many. */
    suspend fun exportContacts(uri: Uri): Int {
        // Null app fields become empty strings, which VCard.write then leaves out.
        val app = dao.getAll().map { ContactDraft(it.name, it.phone.orEmpty(), it.email.orEmpty(), it.notes.orEmpty()) }
        // The phone list is read fresh from the store, not from phoneContacts. Each contact's
        // details are fetched to get its notes, and a contact whose details vanished in between is
        // skipped.
        val phone = phoneStore.listSummaries().mapNotNull { summary ->
            val ref = summary.ref as ContactRef.Phone
            phoneStore.getDetails(ref.contactId, ref.lookupKey)?.let {
                ContactDraft(it.name, it.phone.orEmpty(), it.email.orEmpty(), it.notes.orEmpty())
            }
        }
        val all = app + phone
        withContext(Dispatchers.IO) {
            // "wt" truncates an existing file, so no old text is left after shorter output. A null
            // stream becomes an error.
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(VCard.write(all).toByteArray()) }
                ?: error("Could not open the file")
        }
        return all.size
    }

    /** Adds each named vCard of the file at [uri] as an app contact; returns how many. */
    suspend fun importContacts(uri: Uri): Int {
        val text = withContext(Dispatchers.IO) {
            // The bytes are decoded as UTF-8.
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
                ?: error("Could not open the file")
        }
        val drafts = VCard.parse(text)
        // Each parsed card becomes a new app contact with no photo. Cards are saved one at a time,
        // so a failure partway leaves the earlier ones saved.
        drafts.forEach { saveAppContact(null, it, PhotoChange.Keep) }
        return drafts.size
    }

    private fun AppContactEntity.photo(): PhotoSource? = photoPath?.let { PhotoSource.LocalFile(File(it)) }

    /**
     * App rows always map to App refs and the APP store.
     */
    private fun AppContactEntity.toSummary() =
        ContactSummary(ContactRef.App(id), ContactStore.APP, name, phone, email, photo(), favorite)
}
