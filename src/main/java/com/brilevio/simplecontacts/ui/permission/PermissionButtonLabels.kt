/*
 * Supplies fixed English Text composables as RowScope content lambdas, so a button can take one
 * directly as its content slot.
 */
package com.brilevio.simplecontacts.ui.permission

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels shown on the permission screen.
internal object PermissionButtonLabels {
  val openSettingsLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Open settings",
    )
  }

  val allowAccessLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Allow access",
    )
  }

  val showAppContactsLabel: @Composable (RowScope.() -> Unit) = {
    Text(
        text = "Show App contacts",
    )
  }
}
