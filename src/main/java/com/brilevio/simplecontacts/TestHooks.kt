package com.brilevio.simplecontacts

import android.net.Uri

/**
 * Process-wide test seams.
 *
 *  - [forcePermissionDenied] — when set, forces the permission state to denied.
 *  - [pickedPhotoUri] — supplies the image URI that the photo picker would
 *    otherwise return.
 *
 * Both default to `false`/`null`.
 */
internal object TestHooks {
    /**
     * Volatile so a write from one thread is seen by reads on any other thread.
     */
    @Volatile
    var forcePermissionDenied: Boolean = false

    @Volatile
    var pickedPhotoUri: Uri? = null
}
