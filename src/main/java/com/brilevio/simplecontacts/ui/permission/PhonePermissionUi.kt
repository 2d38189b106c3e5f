/*
 * Two composables tell the user that phone contacts need contacts access: a banner strip and a
 * full message that takes the list's place. Both read state.permanentlyDenied to offer either the
 * system prompt through request or the system settings through openSettings. Both reuse the shared
 * button labels. The test tags let UI tests find each one.
 */
package com.brilevio.simplecontacts.ui.permission

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A strip above the list: phone contacts are hidden until access is given. */
@Composable
fun PhonePermissionBanner(state: ContactsPermissionState) {
    // The rounded secondaryContainer surface with outer padding sets the strip apart as a card
    // within the screen's width.
    Surface(
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = RoundedCornerShape(16.dp),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("permission_banner"),
    ) {
        Row(Modifier.padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the text take the width the button leaves, so a long message wraps
            // instead of pushing the button off the row.
            Text(
                "Allow contacts access to see this phone's contacts too.",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
            // Once the system no longer prompts, only its settings can give access.
            if (state.permanentlyDenied) {
                TextButton(onClick = state::openSettings, content = PermissionButtonLabels.openSettingsLabel)
            } else {
                TextButton(onClick = state::request, content = PermissionButtonLabels.allowAccessLabel)
            }
        }
    }
}

/** Takes the list's place on the Phone chip without access; it can move the user to the App chip. */
@Composable
fun PhonePermissionMessage(state: ContactsPermissionState, onShowAppContacts: () -> Unit) {
    // fillMaxSize with centred alignment and arrangement places the block in the middle of the
    // space the list would use.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp)
            .testTag("permission_message"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Phone contacts are hidden", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // The body text follows the same permanentlyDenied switch as the button below, so the
        // words always match the action offered.
        Text(
            if (state.permanentlyDenied) {
                "Contacts access is off. Turn it on in system settings to see this phone's contacts."
            } else {
                "Allow contacts access to see the contacts saved on this phone."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(12.dp))
        if (state.permanentlyDenied) {
            Button(onClick = state::openSettings, content = PermissionButtonLabels.openSettingsLabel)
        } else {
            Button(onClick = state::request, content = PermissionButtonLabels.allowAccessLabel)
        }
        // Shown in every permission state, so the user can always leave this view for the App chip
        // through the caller's callback.
        TextButton(onClick = onShowAppContacts, content = PermissionButtonLabels.showAppContactsLabel)
    }
}
