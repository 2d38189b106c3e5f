package com.brilevio.simplecontacts.ui.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.brilevio.simplecontacts.TestHooks

/** Read and write access to the phone's contacts. */
object ContactsPermissions {
    val required = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)

    fun hasRead(context: Context): Boolean = granted(context, Manifest.permission.READ_CONTACTS)

    fun hasWrite(context: Context): Boolean = granted(context, Manifest.permission.WRITE_CONTACTS)

    /** True while the system would still show its prompt with a rationale after a denial. */
    fun shouldShowRationale(activity: Activity?): Boolean =
        activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)

    private fun granted(context: Context, permission: String): Boolean =
        !TestHooks.forcePermissionDenied &&
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

/** Remembers that contacts access was asked for once, so the first start is the only automatic prompt. */
object PermissionPrefs {
    private const val REQUESTED = "contacts_requested"

    private fun prefs(context: Context) = context.getSharedPreferences("permissions", Context.MODE_PRIVATE)

    fun wasRequested(context: Context): Boolean = prefs(context).getBoolean(REQUESTED, false)

    fun markRequested(context: Context) {
        prefs(context).edit().putBoolean(REQUESTED, true).apply()
    }
}
