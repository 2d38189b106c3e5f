/*
 * Holds reusable composable lambdas for the contact detail screen's icons and button labels, so
 * each is created once, when the object is first used, and passed as a slot rather than rebuilt
 * inline. Back, edit and delete icons carry content descriptions, while phone, email and notes
 * icons pass null, so accessibility services skip them.
 */
package com.brilevio.simplecontacts.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DetailSlots {
  internal val backIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
  }

  internal val editIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Edit, contentDescription = "Edit")
  }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Delete, contentDescription = "Delete")
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons, so this lambda and
   * cancelText can be passed there directly.
   */
  internal val backToContactsText: @Composable RowScope.() -> Unit = {
    Text("Back to contacts")
  }

  internal val phoneIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Phone, contentDescription = null)
  }

  internal val emailIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Email, contentDescription = null)
  }

  internal val notesIcon: @Composable () -> Unit = {
    Icon(Icons.Outlined.Notes, contentDescription = null)
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }
}
