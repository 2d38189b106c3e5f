package com.brilevio.simplecontacts.domain

import android.net.Uri
import java.io.File

/** Where a contact photo can be read from. */
sealed interface PhotoSource {
    /** A photo served by the contacts provider. */
    data class ProviderUri(val uri: Uri) : PhotoSource

    /** A file the app holds: an app contact's photo or a pending cropped photo. */
    data class LocalFile(val file: File) : PhotoSource
}
