package com.brilevio.simplecontacts.data.phone

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.provider.ContactsContract.RawContacts

import com.brilevio.simplecontacts.domain.PhoneEditTarget

/** The rows that saving a phone contact writes, as plain steps that become one provider batch. */
object PhoneContactOperations {
    sealed interface Step {
        /** A raw contact with no account: a contact of this phone only. */
        data object InsertRawContact : Step

        /** A data row of [rawContactId], or of the raw contact inserted first in the batch when null. */
        data class InsertData(val rawContactId: Long?, val mimeType: String, val column: String, val value: String) : Step

        data class UpdateData(val dataId: Long, val column: String, val value: String) : Step

        data class DeleteData(val dataId: Long) : Step
    }

    class Batch(val steps: List<Step>) {
        fun toContentProviderOperations(): ArrayList<ContentProviderOperation> = steps.mapTo(ArrayList()) { step ->
            when (step) {
                Step.InsertRawContact -> ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null)
                    .withValue(RawContacts.ACCOUNT_NAME, null)
                    .build()
                is Step.InsertData -> ContentProviderOperation.newInsert(Data.CONTENT_URI).apply {
                    if (step.rawContactId == null) withValueBackReference(Data.RAW_CONTACT_ID, 0)
                    else withValue(Data.RAW_CONTACT_ID, step.rawContactId)
                    if (step.mimeType == Phone.CONTENT_ITEM_TYPE) withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                }.withValue(Data.MIMETYPE, step.mimeType).withValue(step.column, step.value).build()
                is Step.UpdateData -> ContentProviderOperation.newUpdate(dataUri(step.dataId))
                    .withValue(step.column, step.value)
                    .build()
                is Step.DeleteData -> ContentProviderOperation.newDelete(dataUri(step.dataId)).build()
            }
        }
    }

    /** Mime type and value column of name, phone, email and notes, in that order. */
    private val fields = listOf(
        StructuredName.CONTENT_ITEM_TYPE to StructuredName.DISPLAY_NAME,
        Phone.CONTENT_ITEM_TYPE to Phone.NUMBER,
        Email.CONTENT_ITEM_TYPE to Email.ADDRESS,
        Note.CONTENT_ITEM_TYPE to Note.NOTE,
    )

    /** The raw contact first, then a data row for each value given. */
    fun insert(name: String?, phone: String?, email: String?, notes: String?): Batch =
        Batch(listOf(Step.InsertRawContact) + fields.zip(listOf(name, phone, email, notes)).mapNotNull { (field, value) ->
            value?.let { Step.InsertData(null, field.first, field.second, it) }
        })

    /** A value with a row updates it, a cleared value deletes its row, a new value inserts one. */
    fun update(target: PhoneEditTarget?, name: String?, phone: String?, email: String?, notes: String?): Batch {
        if (target == null) return Batch(emptyList())
        val ids = listOf(target.nameId, target.phoneId, target.emailId, target.noteId)
        val values = listOf(name, phone, email, notes)
        return Batch(fields.indices.mapNotNull { index ->
            val (mimeType, column) = fields[index]
            val id = ids[index]
            val value = values[index]
            when {
                id != null && value != null -> Step.UpdateData(id, column, value)
                id != null -> Step.DeleteData(id)
                value != null -> Step.InsertData(target.rawContactId, mimeType, column, value)
                else -> null
            }
        })
    }

    private fun dataUri(dataId: Long) = ContentUris.withAppendedId(Data.CONTENT_URI, dataId)
}
