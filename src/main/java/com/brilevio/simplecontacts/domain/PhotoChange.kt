package com.brilevio.simplecontacts.domain

import java.io.File

/** What saving a contact does to its photo. */
sealed interface PhotoChange {
    data object Keep : PhotoChange
    data object Remove : PhotoChange
    data class Replace(val file: File) : PhotoChange
}
