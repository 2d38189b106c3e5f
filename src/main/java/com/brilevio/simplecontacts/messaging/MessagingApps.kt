/*
 * Finds installed apps that keep their own data rows for a phone contact and opens them, and also
 * opens an SMS compose screen for a number. available reads the contact's data rows, skips the
 * provider's common kinds, and resolves a view intent for each remaining row's URI and mime type.
 * open replays that same intent pinned to the app's package. Both open calls turn a missing
 * handler into a short toast instead of a crash.
 */
package com.brilevio.simplecontacts.messaging

import android.content.ActivityNotFoundException
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Data
import android.widget.Toast

/** An installed app that keeps its own data row for a phone contact, such as a chat app. */
data class MessagingApp(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val dataUri: Uri,
    val mimeType: String,
)

object MessagingApps {
    /** The contacts provider's own kinds; any other mime type belongs to an app. */
    private val commonMimeTypes = setOf(
        CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
        CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
        CommonDataKinds.Email.CONTENT_ITEM_TYPE,
        CommonDataKinds.Note.CONTENT_ITEM_TYPE,
        CommonDataKinds.Photo.CONTENT_ITEM_TYPE,
        CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
        CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
        CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
        CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
        CommonDataKinds.Website.CONTENT_ITEM_TYPE,
        CommonDataKinds.Im.CONTENT_ITEM_TYPE,
        CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE,
        CommonDataKinds.Event.CONTENT_ITEM_TYPE,
        CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
        CommonDataKinds.Identity.CONTENT_ITEM_TYPE,
    )

    /**
     * The apps with a data row of their own for this phone contact that open it, one action per
     * app. An app contact (no contact id) has none.
     */
    fun available(context: Context, phone: String, contactId: Long?): List<MessagingApp> {
        // App contacts have no provider rows to look through.
        if (contactId == null) return emptyList()
        // Keyed by package and kept in insertion order. Rows arrive in ascending id order, so an
        // app with several rows keeps only its first one.
        val apps = LinkedHashMap<String, MessagingApp>()
        val packageManager = context.packageManager
        context.contentResolver.query(
            Data.CONTENT_URI,
            arrayOf(Data._ID, Data.MIMETYPE),
            "${Data.CONTACT_ID} = ?",
            arrayOf(contactId.toString()),
            "${Data._ID} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // A row with no mime type is skipped.
                val mimeType = cursor.getString(1) ?: continue
                if (mimeType in commonMimeTypes) continue
                val dataUri = ContentUris.withAppendedId(Data.CONTENT_URI, cursor.getLong(0))
                // Only the first resolved activity counts; a row that no activity handles gives no
                // entry.
                val info = packageManager.queryIntentActivities(viewIntent(dataUri, mimeType), 0).firstOrNull() ?: continue
                val packageName = info.activityInfo.packageName
                if (packageName !in apps) {
                    apps[packageName] = MessagingApp(
                        packageName,
                        info.loadLabel(packageManager).toString(),
                        info.loadIcon(packageManager),
                        dataUri,
                        mimeType,
                    )
                }
            }
        }
        return apps.values.toList()
    }

    /**
     * The smsto URI with the number as its part asks for a compose screen addressed to that
     * number.
     */
    fun openSms(context: Context, phone: String) =
        start(context, Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", phone, null)), "No messaging app found")

    /**
     * Pinning the package stops the view intent from resolving to a different app.
     */
    fun open(context: Context, app: MessagingApp) =
        start(context, viewIntent(app.dataUri, app.mimeType).setPackage(app.packageName), "${app.label} could not be opened")

    private fun viewIntent(dataUri: Uri, mimeType: String) = Intent(Intent.ACTION_VIEW).setDataAndType(dataUri, mimeType)

    private fun start(context: Context, intent: Intent, failure: String) {
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            // The failure text is shown instead of letting the missing handler crash the caller.
            Toast.makeText(context, failure, Toast.LENGTH_SHORT).show()
        }
    }
}
