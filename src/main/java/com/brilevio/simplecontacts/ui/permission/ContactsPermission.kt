/*
 * Tracks whether contacts read and write access are granted and whether they were asked for
 * before, and gives the UI a ContactsPermissionState built from that. Grants are refreshed from
 * the launcher's result and again on every ON_RESUME, so changes made in system settings show up
 * on return. The asked-before flag, the read grant and the system rationale check together decide
 * permanentlyDenied. When that is true, request does nothing and openSettings is the way forward.
 */
package com.brilevio.simplecontacts.ui.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brilevio.simplecontacts.TestHooks

@Composable
fun rememberContactsPermissionState(onResult: (Boolean) -> Unit = {}): ContactsPermissionState {
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    var readGranted by remember { mutableStateOf(ContactsPermissions.hasRead(context)) }
    var writeGranted by remember { mutableStateOf(ContactsPermissions.hasWrite(context)) }
    // When this starts true, a denial with no rationale counts as permanent even before any
    // request in this session.
    var requested by remember { mutableStateOf(TestHooks.forcePermissionDenied || PermissionPrefs.wasRequested(context)) }
    // The launcher callback is registered once, so it reads onResult through this updated state to
    // reach the latest lambda.
    val currentOnResult by rememberUpdatedState(onResult)

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { permissions ->
        PermissionPrefs.markRequested(context)
        requested = true
        // A missing or false entry falls back to the current grant, so access that is already held
        // still counts.
        readGranted = permissions[Manifest.permission.READ_CONTACTS] == true || ContactsPermissions.hasRead(context)
        writeGranted = permissions[Manifest.permission.WRITE_CONTACTS] == true || ContactsPermissions.hasWrite(context)
        currentOnResult(readGranted && writeGranted)
    }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Re-check the grants when returning to the app, e.g. from the system settings.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                readGranted = ContactsPermissions.hasRead(context)
                writeGranted = ContactsPermissions.hasWrite(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Example: read denied, asked before and no rationale shown gives true. The same case while
    // the rationale is still shown gives false.
    val permanentlyDenied = !readGranted && requested && !ContactsPermissions.shouldShowRationale(activity)

    val request = remember(permanentlyDenied, launcher) {
        {
            if (!permanentlyDenied) launcher.launch(ContactsPermissions.required)
        }
    }

    val openSettings = remember(context) {
        {
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    return ContactsPermissionState(readGranted, writeGranted, requested, permanentlyDenied, request, openSettings)
}

/**
 * Walks baseContext through the wrapper layers and returns the first Activity, or null once the
 * chain reaches a context that is not a wrapper.
 */
fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
