package com.brilevio.simplecontacts.data.photo

import android.content.Context
import java.io.File
import java.util.UUID

/** The photos of app contacts, as files in the app's own storage. */
class ContactPhotoStore(context: Context) {
    private val directory = File(context.filesDir, "contact_photos")

    /** Copies [source] into a new file of the app's; a new name each time lets viewers see the change. */
    fun save(contactId: Long, source: File): File {
        directory.mkdirs()
        return source.copyTo(File(directory, "contact_${contactId}_${UUID.randomUUID()}.jpg"))
    }

    fun delete(path: String?) {
        if (path != null) File(path).delete()
    }
}
