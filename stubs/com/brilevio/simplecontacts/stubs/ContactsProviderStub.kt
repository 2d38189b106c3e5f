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
import android.database.sqlite.SQLiteQueryBuilder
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
    /** Which view to read, which table to write, and the rows the URI itself names. */
    private class Scope(val view: String, val table: String, val where: String?)

    private val helper by lazy { Schema(context!!) }
    private val db: SQLiteDatabase get() = helper.writableDatabase
    private val inBatch = ThreadLocal<Boolean>()
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        FirstColumnCursor(select(scope(uri), projection, selection, selectionArgs, sortOrder))

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val match = MATCHER.match(uri)
        val v = values ?: ContentValues()
        val result = when (match) {
            RAW -> tx {
                val contact = ContentValues().apply { put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString().replace("-", "").take(16)) }
                val raw = v.pick(RAW_COLS).apply { put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", null, contact)) }
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, raw))
            }
            DATA -> {
                val row = v.pick(DATA_COLS)
                val rawId = row.getAsLong(Data.RAW_CONTACT_ID)
                require(rawId != null && count("raw_contacts", "_id = $rawId") > 0) { "Data needs an existing raw_contact_id, got $rawId" }
                ContentUris.withAppendedId(Data.CONTENT_URI, db.insertOrThrow("data", null, row))
            }
            else -> throw UnsupportedOperationException("Cannot insert into $uri")
        }
        changed()
        return result
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val scope = scope(uri)
        val ids = ids(scope, selection, selectionArgs)
        if (ids.isEmpty() || values == null) return 0
        tx {
            when (scope.table) {
                "contacts" -> updateWhere("contacts", values.pick(setOf(Contacts.STARRED)), "_id IN ($ids)")
                "data" -> updateWhere("data", values.pick(DATA_COLS), "_id IN ($ids)")
                else -> throw UnsupportedOperationException("Cannot update $uri")
            }
        }
        changed()
        return ids.split(',').size
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        if (MATCHER.match(uri) == PHOTO) {
            val rawId = uri.pathSegments[1].toLong()
            photoFile(rawId).delete()
            return db.delete("data", photoRow(rawId), null).also { changed() }
        }
        val scope = scope(uri)
        val ids = ids(scope, selection, selectionArgs)
        if (ids.isEmpty()) return 0
        tx {
            when (scope.table) {
                "contacts" -> deleteRaw("SELECT _id FROM raw_contacts WHERE contact_id IN ($ids)")
                "raw_contacts" -> deleteRaw(ids)
                else -> {
                    val photoRaws = longs("SELECT raw_contact_id FROM data WHERE _id IN ($ids) AND mimetype = ?", Photo.CONTENT_ITEM_TYPE)
                    db.delete("data", "_id IN ($ids)", null)
                    photoRaws.filter { count("data", photoRow(it)) == 0 }.forEach { photoFile(it).delete() }
                }
            }
        }
        changed()
        return ids.split(',').size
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
        val rawId = uri.pathSegments[1].toLong()
        return if ('w' in mode) ParcelFileDescriptor.open(photoForWrite(rawId, mode), ParcelFileDescriptor.parseMode(mode))
        else ParcelFileDescriptor.open(photoForRead(rawId), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String? = null

    private fun scope(uri: Uri): Scope {
        val id = uri.lastPathSegment?.toLongOrNull()
        return when (MATCHER.match(uri)) {
            CONTACTS -> Scope("view_contacts", "contacts", null)
            CONTACT_ID -> Scope("view_contacts", "contacts", "_id = $id")
            LOOKUP -> Scope("view_contacts", "contacts", "_id = ${lookup(uri.pathSegments[2], null)}")
            LOOKUP_ID -> Scope("view_contacts", "contacts", "_id = ${lookup(uri.pathSegments[2], id)}")
            RAW -> Scope("view_raw_contacts", "raw_contacts", null)
            RAW_ID -> Scope("view_raw_contacts", "raw_contacts", "_id = $id")
            DATA -> Scope("view_data", "data", null)
            DATA_ID -> Scope("view_data", "data", "_id = $id")
            PHONES -> Scope("view_data", "data", "mimetype = '${Phone.CONTENT_ITEM_TYPE}'")
            EMAILS -> Scope("view_data", "data", "mimetype = '${Email.CONTENT_ITEM_TYPE}'")
            else -> throw IllegalArgumentException("Unknown contacts URI $uri")
        }
    }

    /** The contact with that lookup key, else the one with that id, else -1 (none). */
    private fun lookup(key: String, id: Long?): Long =
        longs("SELECT _id FROM contacts WHERE lookup = ?", key).firstOrNull() ?: id?.takeIf { count("contacts", "_id = $it") > 0 } ?: -1L

    private fun select(scope: Scope, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        SQLiteQueryBuilder().apply {
            tables = scope.view
            scope.where?.let { appendWhere(it) }
        }.query(db, projection, selection, args, null, null, sortOrder)

    /** The ids the scope and the caller's selection pick, comma-separated for an IN list. */
    private fun ids(scope: Scope, selection: String?, args: Array<String>?): String =
        select(scope, arrayOf("_id"), selection, args, null).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.joinToString(",") }

    /** Deletes raw contacts (an IN list or subquery), their data rows and photos, and contacts left empty. */
    private fun deleteRaw(rawIds: String) {
        longs("SELECT _id FROM raw_contacts WHERE _id IN ($rawIds)").forEach { photoFile(it).delete() }
        db.delete("data", "raw_contact_id IN ($rawIds)", null)
        db.delete("raw_contacts", "_id IN ($rawIds)", null)
        db.delete("contacts", "NOT EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = contacts._id)", null)
    }

    private fun photoFile(rawId: Long) = File(context!!.filesDir, "contacts-stub-photos/$rawId.jpg")
    private fun photoRow(rawId: Long) = "raw_contact_id = $rawId AND mimetype = '${Photo.CONTENT_ITEM_TYPE}'"

    private fun photoForWrite(rawId: Long, mode: String): File {
        if (count("raw_contacts", "_id = $rawId") == 0) throw FileNotFoundException("No raw contact $rawId")
        val file = photoFile(rawId).apply { parentFile!!.mkdirs() }
        if (mode == "w" || 't' in mode) file.delete()
        if (count("data", photoRow(rawId)) == 0) {
            db.insertOrThrow("data", null, ContentValues().apply { put(Data.RAW_CONTACT_ID, rawId); put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE) })
            changed()
        }
        return file
    }

    private fun photoForRead(rawId: Long): File {
        val file = photoFile(rawId)
        if (count("data", photoRow(rawId)) == 0 || !file.exists()) throw FileNotFoundException("No photo for raw contact $rawId")
        return file
    }

    private fun updateWhere(table: String, values: ContentValues, where: String) {
        if (values.size() > 0) db.update(table, values, where, null)
    }

    private fun count(table: String, where: String): Int = db.rawQuery("SELECT COUNT(*) FROM $table WHERE $where", null).use { it.moveToFirst(); it.getInt(0) }
    private fun longs(sql: String, vararg args: String): List<Long> =
        db.rawQuery(sql, args).use { c -> generateSequence { if (c.moveToNext()) c.getLong(0) else null }.toList() }

    private fun <T> tx(block: () -> T): T {
        val d = db
        d.beginTransaction()
        try { return block().also { d.setTransactionSuccessful() } } finally { d.endTransaction() }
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
        private const val RAW = 5; private const val RAW_ID = 6; private const val PHOTO = 7; private const val DATA = 8; private const val DATA_ID = 9
        private const val PHONES = 10; private const val EMAILS = 11

        private val RAW_COLS = setOf(RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME)
        private val DATA_COLS = setOf(Data.RAW_CONTACT_ID, Data.MIMETYPE, Data.IS_PRIMARY) + (1..15).map { "data$it" }

        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            listOf(
                "contacts" to CONTACTS, "contacts/#" to CONTACT_ID, "contacts/lookup/*" to LOOKUP, "contacts/lookup/*/#" to LOOKUP_ID,
                "raw_contacts" to RAW, "raw_contacts/#" to RAW_ID, "raw_contacts/#/display_photo" to PHOTO, "data" to DATA, "data/#" to DATA_ID,
                "data/phones" to PHONES, "data/emails" to EMAILS,
            ).forEach { (path, code) -> addURI(ContactsContract.AUTHORITY, path, code) }
        }

        /** Registers the provider under ContactsContract.AUTHORITY (once per test; later calls return it) and returns it. */
        fun register(): ContactsProviderStub =
            ShadowContentResolver.getProvider(Contacts.CONTENT_URI) as? ContactsProviderStub
                ?: Robolectric.buildContentProvider(ContactsProviderStub::class.java).create(ContactsContract.AUTHORITY).get()
    }
}
