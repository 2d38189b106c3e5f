/*
 * Reads and writes the device's contacts provider through a ContentResolver, turning provider rows
 * into ContactSummary and ContactDetails values and sending edits back as batches or single
 * updates. A change signal (changes) lets collectors know when to reload. It fires from a lazily
 * registered ContentObserver and also straight after each suspend write. listSummaries and
 * getDetails register the observer only once READ_CONTACTS is granted, and listSummaries
 * unregisters it when the grant is gone. Suspend methods switch to Dispatchers.IO, while the plain
 * helpers near the end run on the caller's thread.
 */
package com.brilevio.simplecontacts.data.phone

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import androidx.core.content.ContextCompat

import com.brilevio.simplecontacts.domain.ContactDetails
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.domain.ContactSummary
import com.brilevio.simplecontacts.domain.PhoneEditTarget
import com.brilevio.simplecontacts.domain.PhotoSource

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext

/**
 * Holds the application Context only to reach its ContentResolver and to check permissions.
 */
class PhoneContactStore(
    private val context: Context,
) {
    internal val resolver: ContentResolver = context.contentResolver
    /**
     * Has no replay and a buffer of 8, so tryEmit never suspends. Signals sent while nobody
     * collects are dropped. A signal is also lost once 8 are waiting for slow collectors, which
     * does no harm because each signal carries no data.
     */
    internal val _changes = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val changes: SharedFlow<Unit> = _changes

    @Volatile
    private var observing = false
    /**
     * onChange is delivered on the main looper. Each provider change under the contacts URI
     * becomes one change signal.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            _changes.tryEmit(Unit)
        }
    }

    /**
     * Does nothing if the observer is already registered or READ_CONTACTS is missing. A
     * SecurityException leaves the flag false, so the next read tries again.
     */
    private fun startObserving() {
        if (observing || !hasReadPermission()) return
        try {
            // notifyForDescendants is true, so changes to individual contact URIs beneath
            // Contacts.CONTENT_URI also reach the observer.
            resolver.registerContentObserver(Contacts.CONTENT_URI, true, observer)
            observing = true
        } catch (_: SecurityException) {
            observing = false
        }
    }

    /**
     * Unregister errors are swallowed, and the flag is cleared either way so a later
     * startObserving registers again.
     */
    private fun stopObserving() {
        if (!observing) return
        try {
            resolver.unregisterContentObserver(observer)
        } catch (_: Exception) {
            // ignored
        }
        observing = false
    }

    fun hasReadPermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    fun hasWritePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED

    /**
     * Builds the list in three passes: contacts, then phone numbers, then emails. Each pass keeps
     * only the first value it meets per contact. Without read permission the observer is removed
     * and an empty list is returned. A null cursor from the contacts query also gives an empty
     * list, but a null cursor in the later passes only leaves phone or email null.
     */
    suspend fun listSummaries(): List<ContactSummary> = withContext(Dispatchers.IO) {
        if (!hasReadPermission()) {
            stopObserving()
            return@withContext emptyList()
        } else {
            startObserving()
        }
        // Fields are mutable so the phone and email passes can fill in a row created by the
        // contacts pass.
        data class Row(
            var name: String,
            var phone: String? = null,
            var email: String? = null,
            var photo: Uri? = null,
            var favorite: Boolean = false,
        )

        // LinkedHashMap keeps the SORT_KEY_PRIMARY order of the first query, and that order is the
        // order of the returned list.
        val rows = LinkedHashMap<Long, Row>()
        val lookupKeyById = HashMap<Long, String>()
        resolver.query(
            Contacts.CONTENT_URI,
            arrayOf(
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME_PRIMARY,
                Contacts.PHOTO_THUMBNAIL_URI,
                Contacts.STARRED,
            ),
            null,
            null,
            "${Contacts.SORT_KEY_PRIMARY} ASC",
        )?.use { cursor ->
            val idCol = cursor.getColumnIndexOrThrow(Contacts._ID)
            val lookupCol = cursor.getColumnIndexOrThrow(Contacts.LOOKUP_KEY)
            val nameCol = cursor.getColumnIndexOrThrow(Contacts.DISPLAY_NAME_PRIMARY)
            val photoCol = cursor.getColumnIndexOrThrow(Contacts.PHOTO_THUMBNAIL_URI)
            val starredCol = cursor.getColumnIndexOrThrow(Contacts.STARRED)
            while (cursor.moveToNext()) {
                val id = cursor.getLong(idCol)
                // Rows with a non-positive id are skipped and never appear in the result.
                if (id <= 0L) continue
                lookupKeyById[id] = cursor.getString(lookupCol).orEmpty()
                // A null or blank display name becomes "(No name)", so a summary name is never
                // empty.
                rows[id] = Row(
                    name = cursor.getString(nameCol)?.takeIf { it.isNotBlank() } ?: "(No name)",
                    photo = cursor.getString(photoCol)?.let { Uri.parse(it) },
                    favorite = cursor.getInt(starredCol) == 1,
                )
            }
        } ?: return@withContext emptyList()

        resolver.query(
            Phone.CONTENT_URI,
            arrayOf(Phone.CONTACT_ID, Phone.NUMBER, Phone.IS_PRIMARY),
            null,
            null,
            "${Phone.IS_PRIMARY} DESC, ${Phone._ID} ASC",
        )?.use { cursor ->
            val contactIdCol = cursor.getColumnIndexOrThrow(Phone.CONTACT_ID)
            val numberCol = cursor.getColumnIndexOrThrow(Phone.NUMBER)
            while (cursor.moveToNext()) {
                val row = rows[cursor.getLong(contactIdCol)] ?: continue
                // Rows are sorted primary first, then by _ID. For contact 7 with numbers at _ID 10
                // (not primary) and 12 (primary), row 12 comes first and its number wins. A blank
                // number leaves phone null, so the next row still gets a chance.
                if (row.phone == null) {
                    row.phone = cursor.getString(numberCol)?.takeIf { it.isNotBlank() }
                }
            }
        }

        resolver.query(
            Email.CONTENT_URI,
            arrayOf(Email.CONTACT_ID, Email.ADDRESS, Email.IS_PRIMARY),
            null,
            null,
            "${Email.IS_PRIMARY} DESC, ${Email._ID} ASC",
        )?.use { cursor ->
            val contactIdCol = cursor.getColumnIndexOrThrow(Email.CONTACT_ID)
            val addressCol = cursor.getColumnIndexOrThrow(Email.ADDRESS)
            while (cursor.moveToNext()) {
                val row = rows[cursor.getLong(contactIdCol)] ?: continue
                if (row.email == null) {
                    // Same rule as phones: primary address first, then lowest _ID, skipping blank
                    // values.
                    row.email = cursor.getString(addressCol)?.takeIf { it.isNotBlank() }
                }
            }
        }

        rows.map { (id, row) ->
            ContactSummary(
                ref = ContactRef.Phone(id, lookupKeyById[id].orEmpty()),
                store = ContactStore.PHONE,
                name = row.name,
                phone = row.phone,
                email = row.email,
                photo = row.photo?.let { PhotoSource.ProviderUri(it) },
                favorite = row.favorite,
            )
        }
    }

    /**
     * Resolves the contact through its lookup URI, then reads its data rows and raw contacts to
     * build both the display values and the data row ids that a later update needs. Returns null
     * without read permission, when the lookup finds no row, or when the contact has no raw
     * contact.
     */
    suspend fun getDetails(contactId: Long, lookupKey: String): ContactDetails? = withContext(Dispatchers.IO) {
        if (!hasReadPermission()) return@withContext null
        startObserving()
        val lookupUri = Contacts.getLookupUri(contactId, lookupKey)
        var rawContactId: Long? = null
        resolver.query(
            lookupUri,
            arrayOf(
                Contacts._ID,
                Contacts.LOOKUP_KEY,
                Contacts.DISPLAY_NAME_PRIMARY,
                Contacts.PHOTO_URI,
                Contacts.STARRED,
            ),
            null,
            null,
            null,
        )?.use { cursor ->
            if (!cursor.moveToFirst()) return@withContext null
            // Columns are read by position, so they must stay in the projection's order. This id,
            // not contactId, is used for the data queries that follow.
            val id = cursor.getLong(0)
            // An empty or null lookup key from the provider falls back to the key passed in.
            val resolvedKey = cursor.getString(1).orEmpty().ifEmpty { lookupKey }
            var name = cursor.getString(2)?.takeIf { it.isNotBlank() }
            val favorite = cursor.getInt(4) == 1

            // Each …Id holds the _ID of the data row that supplied the value next to it, so an
            // edit can update that exact row.
            var nameId: Long? = null
            var nameValue: String? = null
            var phoneId: Long? = null
            var phoneValue: String? = null
            var phonePrimary = false
            var emailId: Long? = null
            var emailValue: String? = null
            var noteId: Long? = null
            var noteValue: String? = null
            var photoId: Long? = null

            // Data rows come in ascending _ID order, so "first" below means the lowest _ID of each
            // mimetype.
            resolver.query(
                Data.CONTENT_URI,
                arrayOf(
                    Data._ID,
                    Data.RAW_CONTACT_ID,
                    Data.MIMETYPE,
                    Data.IS_PRIMARY,
                    StructuredName.DISPLAY_NAME,
                    Phone.NUMBER,
                    Email.ADDRESS,
                    Note.NOTE,
                ),
                "${Data.CONTACT_ID} = ?",
                arrayOf(id.toString()),
                "${Data._ID} ASC",
            )?.use { data ->
                val dataIdCol = data.getColumnIndexOrThrow(Data._ID)
                val rawIdCol = data.getColumnIndexOrThrow(Data.RAW_CONTACT_ID)
                val mimeCol = data.getColumnIndexOrThrow(Data.MIMETYPE)
                val primaryCol = data.getColumnIndexOrThrow(Data.IS_PRIMARY)
                val nameCol = data.getColumnIndexOrThrow(StructuredName.DISPLAY_NAME)
                val phoneCol = data.getColumnIndexOrThrow(Phone.NUMBER)
                val emailCol = data.getColumnIndexOrThrow(Email.ADDRESS)
                val noteCol = data.getColumnIndexOrThrow(Note.NOTE)
                while (data.moveToNext()) {
                    val dataId = data.getLong(dataIdCol)
                    val rawId = data.getLong(rawIdCol)
                    val mimeType = data.getString(mimeCol) ?: continue
                    when (mimeType) {
                        // The first structured-name row is kept even when its display name is
                        // null.
                        StructuredName.CONTENT_ITEM_TYPE -> if (nameId == null) {
                            nameId = dataId
                            nameValue = data.getString(nameCol)
                        }

                        Phone.CONTENT_ITEM_TYPE -> {
                            // continue skips to the next data row, so blank numbers are never
                            // chosen.
                            val number = data.getString(phoneCol)?.takeIf { it.isNotBlank() } ?: continue
                            val primary = data.getInt(primaryCol) == 1
                            // The first non-blank number is taken, then replaced once by the first
                            // primary one. With rows 5 ("111", not primary), 8 ("222", primary)
                            // and 9 ("333", primary), row 8 is the result.
                            if (phoneId == null || (primary && !phonePrimary)) {
                                phoneId = dataId
                                phoneValue = number
                                phonePrimary = primary
                            }
                        }

                        // Unlike phones, IS_PRIMARY is not considered here: the lowest-_ID
                        // non-blank address wins.
                        Email.CONTENT_ITEM_TYPE -> {
                            val address = data.getString(emailCol)?.takeIf { it.isNotBlank() } ?: continue
                            if (emailId == null) {
                                emailId = dataId
                                emailValue = address
                            }
                        }

                        Note.CONTENT_ITEM_TYPE -> {
                            val text = data.getString(noteCol)?.takeIf { it.isNotBlank() } ?: continue
                            if (noteId == null) {
                                noteId = dataId
                                noteValue = text
                            }
                        }

                        // Stores the raw contact id rather than the data row id, because the
                        // display photo URI is addressed per raw contact.
                        Photo.CONTENT_ITEM_TYPE -> if (photoId == null) photoId = rawId
                    }
                }
            }

            // Chooses the raw contact that edits are written to. The first one with a null
            // ACCOUNT_TYPE is preferred, otherwise the lowest _ID. For raw ids 3 (with an account)
            // and 4 (null account), 4 is chosen.
            resolver.query(
                RawContacts.CONTENT_URI,
                arrayOf(RawContacts._ID, RawContacts.ACCOUNT_TYPE),
                "${RawContacts.CONTACT_ID} = ?",
                arrayOf(id.toString()),
                "${RawContacts._ID} ASC",
            )?.use { raw ->
                val rawIdCol = raw.getColumnIndexOrThrow(RawContacts._ID)
                val accountCol = raw.getColumnIndexOrThrow(RawContacts.ACCOUNT_TYPE)
                var localRawId: Long? = null
                var firstRawId: Long? = null
                while (raw.moveToNext()) {
                    val rawId = raw.getLong(rawIdCol)
                    if (firstRawId == null) firstRawId = rawId
                    if (raw.isNull(accountCol) && localRawId == null) localRawId = rawId
                }
                rawContactId = localRawId ?: firstRawId
            }

            val writableRaw = rawContactId ?: return@withContext null
            return@withContext ContactDetails(
                ref = ContactRef.Phone(id, resolvedKey),
                store = ContactStore.PHONE,
                name = name ?: nameValue.orEmpty(),
                phone = phoneValue,
                email = emailValue,
                notes = noteValue,
                photo = photoId?.let { PhotoSource.ProviderUri(displayPhotoUri(it)) },
                phoneTarget = PhoneEditTarget(
                    nameId = nameId,
                    phoneId = phoneId,
                    emailId = emailId,
                    noteId = noteId,
                    rawContactId = writableRaw,
                    photoRawId = photoId,
                ),
                favorite = favorite,
            )
        }
        // Reached only when the lookup query itself returned a null cursor.
        return@withContext null
    }

    /**
     * Applies the insert batch in one call and returns the id parsed from the URI of the first
     * operation's result. It throws if there is no result or no URI. No signal is emitted here;
     * the observer reports the insert if it is registered.
     */
    suspend fun create(name: String?, phone: String?, email: String?, notes: String?): Long = withContext(Dispatchers.IO) {
        val operations = PhoneContactOperations.insert(name, phone, email, notes)
            .toContentProviderOperations()
        val result = resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        result.firstOrNull()?.uri?.let(ContentUris::parseId)
            ?: error("The phone did not return a contact")
    }

    suspend fun update(target: PhoneEditTarget?, name: String?, phone: String?, email: String?, notes: String?) = withContext(Dispatchers.IO) {
        val operations = PhoneContactOperations.update(target, name, phone, email, notes)
            .toContentProviderOperations()
        // An empty batch is skipped, but the change signal is still sent.
        if (operations.isNotEmpty()) {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations)
        }
        _changes.tryEmit(Unit)
    }

    suspend fun delete(contactId: Long) = withContext(Dispatchers.IO) {
        // Deleting through the aggregate contact URI removes the contact as a whole.
        resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), null, null)
        _changes.tryEmit(Unit)
    }

    suspend fun setStarred(contactId: Long, favorite: Boolean) = withContext(Dispatchers.IO) {
        val values = ContentValues().apply {
            // STARRED is stored as 1 or 0, matching the == 1 checks used when reading.
            put(Contacts.STARRED, if (favorite) 1 else 0)
        }
        resolver.update(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), values, null, null)
        _changes.tryEmit(Unit)
    }

    /**
     * Lets other code force collectors to reload without writing anything.
     */
    fun notifyChanged() {
        _changes.tryEmit(Unit)
    }

    suspend fun writePhoto(rawContactId: Long, file: File) = withContext(Dispatchers.IO) {
        // Loads the whole file into memory before the provider stream is opened.
        val bytes = file.readBytes()
        val uri = displayPhotoUri(rawContactId)
        // Opens the raw contact's display photo in write mode and throws if the provider returns
        // no stream.
        resolver.openOutputStream(uri, "w")?.use { output ->
            output.write(bytes)
        } ?: error("Could not open the contact photo")
        notifyPhotoChanged(rawContactId)
    }

    suspend fun removePhoto(rawContactId: Long) = withContext(Dispatchers.IO) {
        // Deleting the display photo URI clears that raw contact's full-size photo.
        resolver.delete(displayPhotoUri(rawContactId), null, null)
        notifyPhotoChanged(rawContactId)
    }

    /** Reads the full-resolution photo bytes for a raw contact, or null when absent or unreadable. */
    fun readPhotoBytes(rawContactId: Long): ByteArray? = try {
        // Any exception, including a missing permission or missing photo, is turned into null by
        // the catch below.
        resolver.openInputStream(displayPhotoUri(rawContactId))?.use { it.readBytes() }
    } catch (_: Exception) {
        null
    }

    /** Deletes every contact whose display name starts with [prefix]; returns how many were deleted. */
    fun deleteContactsWithNamePrefix(prefix: String): Int {
        val ids = mutableListOf<Long>()
        // The prefix goes into a LIKE pattern, so % or _ inside it act as wildcards, and SQLite
        // LIKE ignores case for ASCII letters.
        resolver.query(
            Contacts.CONTENT_URI,
            arrayOf(Contacts._ID),
            "${Contacts.DISPLAY_NAME_PRIMARY} LIKE ?",
            arrayOf("$prefix%"),
            null,
        )?.use { cursor ->
            while (cursor.moveToNext()) ids.add(cursor.getLong(0))
        }
        // Deletes one contact per call and sends no change signal. It runs on the caller's thread,
        // so callers should keep it off the main thread.
        ids.forEach { id ->
            resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, id), null, null)
        }
        return ids.size
    }

    /**
     * Returns true if the aggregate contact row exists. A null cursor counts as absent.
     */
    fun contactExists(contactId: Long): Boolean {
        val uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId)
        resolver.query(uri, arrayOf(Contacts._ID), null, null, null)?.use { cursor ->
            return cursor.moveToFirst()
        }
        return false
    }

    /**
     * Matches the display name exactly and returns the id and lookup key of the first match, in
     * the provider's unspecified order. The key is empty when null.
     */
    fun findContactByName(name: String): Pair<Long, String>? {
        resolver.query(
            Contacts.CONTENT_URI,
            arrayOf(Contacts._ID, Contacts.LOOKUP_KEY),
            "${Contacts.DISPLAY_NAME_PRIMARY} = ?",
            arrayOf(name),
            null,
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                return cursor.getLong(0) to cursor.getString(1).orEmpty()
            }
        }
        return null
    }

    /**
     * Builds raw_contacts/<id>/display_photo, the full-size photo entry of one raw contact.
     */
    private fun displayPhotoUri(rawContactId: Long): Uri =
        ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId)
            .buildUpon()
            .appendPath(RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            .build()

    /**
     * Sends the same change signal as every other write.
     */
    private fun notifyPhotoChanged(rawContactId: Long) {
        _changes.tryEmit(Unit)
    }
}
