// A stand-in for the phone's contacts provider (authority "com.android.contacts",
// android.provider.ContactsContract), which Robolectric lacks. Tests and the start register it
// before the app runs, as a device would have it. Rows live in a real SQLite database on the
// provider's context; display photos are files in its files dir. Each raw contact has its own
// contact (no aggregation). The caller's selection, arguments and sort order go straight to SQL,
// over views that carry the ContactsContract column names.
package com.brilevio.simplecontacts.stubs

import android.content.ContentProvider
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.CursorWrapper
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowContentResolver

class ContactsProviderStub : ContentProvider() {
    /** The view a URI reads and the table it writes, narrowed to the rows the URI names. */
    private class Scope(val view: String, val table: String, val where: String? = null, val args: List<String> = emptyList())

    private val db: SQLiteDatabase by lazy { Schema(context!!).writableDatabase }
    private val inBatch = ThreadLocal<Boolean>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        FirstColumnCursor(select(scope(uri), projection, selection, selectionArgs, sortOrder))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val given = values ?: ContentValues()
        val result = when (MATCHER.match(uri)) {
            RAW -> tx {
                val contact = ContentValues().apply { put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString()) }
                val raw = given.pick(RAW_COLS).apply { put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", null, contact)) }
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, raw))
            }
            DATA -> {
                val row = given.pick(DATA_COLS)
                require(count("raw_contacts", "_id = ?", row.getAsString(Data.RAW_CONTACT_ID).orEmpty()) > 0) { "Data needs an existing raw contact" }
                ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, row))
            }
            else -> throw UnsupportedOperationException("Cannot insert into $uri")
        }
        changed()
        return result
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val scope = scope(uri)
        // Only starred can be written on contacts here; the platform provider also accepts other
        // contact options such as custom ringtone and send to voicemail.
        val columns = when (scope.table) {
            "contacts" -> setOf(Contacts.STARRED)
            "data" -> DATA_COLS
            else -> throw UnsupportedOperationException("Cannot update $uri")
        }
        val ids = ids(scope, selection, selectionArgs)
        val changes = (values ?: ContentValues()).pick(columns)
        if (ids.isNotEmpty() && changes.size() > 0) {
            db.update(scope.table, changes, "_id IN (${marks(ids)})", ids.toTypedArray())
            changed()
        }
        return ids.size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (MATCHER.match(uri) == PHOTO) {
            val rawId = uri.pathSegments[1]
            photoFile(rawId).delete()
            return db.delete("data", PHOTO_ROW, arrayOf(rawId, Photo.CONTENT_ITEM_TYPE)).also { changed() }
        }
        val scope = scope(uri)
        val ids = ids(scope, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        tx {
            if (scope.table == "contacts") {
                // A contact goes with its raw contacts, their data rows and photos.
                val rawIds = strings("SELECT _id FROM raw_contacts WHERE contact_id IN (${marks(ids)})", ids)
                rawIds.forEach { photoFile(it).delete() }
                db.delete("data", "raw_contact_id IN (${marks(rawIds)})", rawIds.toTypedArray())
                db.delete("raw_contacts", "_id IN (${marks(rawIds)})", rawIds.toTypedArray())
            }
            db.delete(scope.table, "_id IN (${marks(ids)})", ids.toTypedArray())
        }
        changed()
        return ids.size
    }

    override fun applyBatch(operations: ArrayList<ContentProviderOperation>): Array<ContentProviderResult> {
        inBatch.set(true)
        val results = try { tx { super.applyBatch(operations) } } finally { inBatch.set(false) }
        changed()
        return results
    }

    /** raw_contacts/<id>/display_photo: writing gives the raw contact a Photo data row; reading needs one. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (MATCHER.match(uri) != PHOTO) throw FileNotFoundException("No file at $uri")
        val rawId = uri.pathSegments[1]
        val file = photoFile(rawId)
        if ('w' !in mode) {
            if (count("data", PHOTO_ROW, rawId, Photo.CONTENT_ITEM_TYPE) == 0 || !file.exists()) throw FileNotFoundException("No photo for $uri")
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        if (count("raw_contacts", "_id = ?", rawId) == 0) throw FileNotFoundException("No raw contact for $uri")
        file.parentFile!!.mkdirs()
        if (count("data", PHOTO_ROW, rawId, Photo.CONTENT_ITEM_TYPE) == 0) {
            db.insertOrThrow("data", null, ContentValues().apply { put(Data.RAW_CONTACT_ID, rawId); put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE) })
            changed()
        }
        // The bytes are kept exactly as written, and the Photo row gets no thumbnail, whereas the
        // platform provider scales the picture and stores a thumbnail in that row.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Every URI gives a null type here, whereas the platform provider returns the directory or
     * item MIME type for contacts, raw contacts and data URIs.
     */
    override fun getType(uri: Uri): String? = null

    private fun scope(uri: Uri): Scope {
        val id = uri.lastPathSegment.orEmpty()
        return when (MATCHER.match(uri)) {
            CONTACTS -> Scope("view_contacts", "contacts")
            CONTACT_ID -> Scope("view_contacts", "contacts", "_id = ?", listOf(id))
            LOOKUP -> Scope("view_contacts", "contacts", "_id = ?", listOf(lookup(uri.pathSegments[2], null)))
            LOOKUP_ID -> Scope("view_contacts", "contacts", "_id = ?", listOf(lookup(uri.pathSegments[2], id)))
            RAW -> Scope("view_raw_contacts", "raw_contacts")
            DATA -> Scope("view_data", "data")
            DATA_ID -> Scope("view_data", "data", "_id = ?", listOf(id))
            PHONES -> Scope("view_data", "data", "mimetype = ?", listOf(Phone.CONTENT_ITEM_TYPE))
            EMAILS -> Scope("view_data", "data", "mimetype = ?", listOf(Email.CONTENT_ITEM_TYPE))
            else -> throw IllegalArgumentException("Unknown contacts URI $uri")
        }
    }

    /** The contact with that lookup key, else the one with that id, else none ("-1"). */
    private fun lookup(key: String, id: String?): String =
        strings("SELECT _id FROM contacts WHERE lookup = ?", listOf(key)).firstOrNull()
            ?: id?.takeIf { count("contacts", "_id = ?", it) > 0 } ?: "-1"

    private fun select(scope: Scope, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val where = listOfNotNull(scope.where, selection?.let { "($it)" }).joinToString(" AND ").ifEmpty { null }
        return db.query(scope.view, projection, where, (scope.args + args.orEmpty()).toTypedArray(), null, null, sortOrder)
    }

    /** The ids of the rows that the scope and the caller's selection pick. */
    private fun ids(scope: Scope, selection: String?, args: Array<String>?): List<String> =
        select(scope, arrayOf("_id"), selection, args, null).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun photoFile(rawId: String) = File(context!!.filesDir, "contacts-stub-photos/$rawId.jpg")

    private fun marks(values: List<String>) = values.joinToString(",") { "?" }

    private fun count(table: String, where: String, vararg args: String): Int =
        db.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", args).use { it.moveToFirst(); it.getInt(0) }

    private fun strings(sql: String, args: List<String>): List<String> =
        db.rawQuery(sql, args.toTypedArray()).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    private fun <T> tx(block: () -> T): T {
        db.beginTransaction()
        try { return block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    /** The app observes Contacts.CONTENT_URI; Robolectric reaches only observers at, or (with descendants) above, the notified URI. */
    private fun changed() {
        if (inBatch.get() != true) context?.contentResolver?.notifyChange(Contacts.CONTENT_URI, null)
    }

    private fun ContentValues.pick(keep: Set<String>) = ContentValues(this).apply { keySet().toList().filter { it !in keep }.forEach(::remove) }

    /** Like a device's cursor, finds the first of duplicate column names (SQLiteCursor finds the last). */
    private class FirstColumnCursor(cursor: Cursor) : CursorWrapper(cursor) {
        override fun getColumnIndex(name: String) = columnNames.indexOfFirst { it.equals(name, ignoreCase = true) }
        override fun getColumnIndexOrThrow(name: String) = getColumnIndex(name).also { require(it >= 0) { "column '$name' does not exist" } }
    }

    private class Schema(context: Context) : SQLiteOpenHelper(context, "contacts-stub.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            val dataCols = (1..15).map { "data$it" }
            val photoUri = "'${RawContacts.CONTENT_URI}/' || r._id || '/${RawContacts.DisplayPhoto.CONTENT_DIRECTORY}'"
            fun firstOf(mime: String, what: String) = "(SELECT $what FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id " +
                "WHERE r.contact_id = c._id AND d.mimetype = '$mime' ORDER BY d._id LIMIT 1)"
            // The contact view has only these columns: photo_thumb_uri repeats photo_uri, and
            // sort_key compares with NOCASE. On a device, the thumbnail URI is a separate one,
            // sorting follows the locale, and columns such as has_phone_number exist.
            listOf(
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, starred INTEGER DEFAULT 0)",
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_type TEXT, account_name TEXT)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT, " +
                    "is_primary INTEGER DEFAULT 0, " + dataCols.joinToString { "$it TEXT" } + ")",
                "CREATE VIEW view_contacts AS SELECT _id, lookup, starred, display_name, display_name COLLATE NOCASE AS sort_key, " +
                    "photo_uri, photo_uri AS photo_thumb_uri FROM (SELECT c._id AS _id, c.lookup AS lookup, c.starred AS starred, " +
                    firstOf(StructuredName.CONTENT_ITEM_TYPE, "COALESCE(NULLIF(d.data1, ''), NULLIF(TRIM(IFNULL(d.data2, '') || ' ' || IFNULL(d.data3, '')), ''))") +
                    " AS display_name, " + firstOf(Photo.CONTENT_ITEM_TYPE, photoUri) + " AS photo_uri FROM contacts c)",
                "CREATE VIEW view_raw_contacts AS SELECT _id, contact_id, account_type, account_name FROM raw_contacts",
                "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id, d.mimetype AS mimetype, " +
                    "d.is_primary AS is_primary, " + dataCols.joinToString { "d.$it AS $it" } +
                    " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id",
            ).forEach(db::execSQL)
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val CONTACTS = 1; private const val CONTACT_ID = 2; private const val LOOKUP = 3; private const val LOOKUP_ID = 4
        private const val RAW = 5; private const val PHOTO = 6; private const val DATA = 7; private const val DATA_ID = 8
        private const val PHONES = 9; private const val EMAILS = 10

        private const val PHOTO_ROW = "raw_contact_id = ? AND mimetype = ?"
        private val RAW_COLS = setOf(RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME)
        private val DATA_COLS = setOf(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY) + (1..15).map { "data$it" }

        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            listOf(
                "contacts" to CONTACTS, "contacts/#" to CONTACT_ID, "contacts/lookup/*" to LOOKUP, "contacts/lookup/*/#" to LOOKUP_ID,
                "raw_contacts" to RAW, "raw_contacts/#/display_photo" to PHOTO, "data" to DATA, "data/#" to DATA_ID,
                "data/phones" to PHONES, "data/emails" to EMAILS,
            ).forEach { (path, code) -> addURI(ContactsContract.AUTHORITY, path, code) }
        }

        /** Registers the provider under ContactsContract.AUTHORITY (once per test; later calls return it) and returns it. */
        fun register(): ContactsProviderStub =
            ShadowContentResolver.getProvider(Contacts.CONTENT_URI) as? ContactsProviderStub
                ?: Robolectric.buildContentProvider(ContactsProviderStub::class.java).create(ContactsContract.AUTHORITY).get()
    }
}
