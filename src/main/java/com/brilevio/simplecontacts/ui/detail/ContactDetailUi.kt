/*
 * Detail-screen state; defaults mean loading, with no details, no delete in progress and no error.
 */
package com.brilevio.simplecontacts.ui.detail

import com.brilevio.simplecontacts.domain.ContactDetails

data class ContactDetailUi(
    val loading: Boolean = true,
    val details: ContactDetails? = null,
    val deleting: Boolean = false,
    val error: String? = null,
)
