/*
 * Creates uniquely named JPEG capture and crop files in an images folder under the app cache. It
 * exposes them through the app's FileProvider authority. It deletes file URIs only when they point
 * directly into that folder.
 */
package com.brilevio.simplecontacts.ui.form

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.UUID

object PhotoFiles {
    fun imageDirectory(context: Context): File =
        File(context.cacheDir, "images").apply { mkdirs() }

    fun newCaptureFile(context: Context): File =
        File(imageDirectory(context), "capture_${UUID.randomUUID()}.jpg")

    fun newCropFile(context: Context): File =
        File(imageDirectory(context), "crop_${UUID.randomUUID()}.jpg")

    fun fileProviderUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    fun deleteOwnedUri(context: Context, uri: Uri?) {
        if (uri?.scheme == android.content.ContentResolver.SCHEME_FILE) {
            val file = uri.path?.let(::File) ?: return
            // Checks that the parent is the images directory, so other file URIs, including ones
            // in subfolders, are left untouched.
            if (file.parentFile == imageDirectory(context)) file.delete()
        }
    }
}
