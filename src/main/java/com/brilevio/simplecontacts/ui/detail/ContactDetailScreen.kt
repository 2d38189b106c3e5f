/*
 * Shows one contact and lets the user call, message, email, favorite, edit or delete it.
 * ContactDetailScreen gets a ContactDetailViewModel for the given ref, collects its ui state, and
 * reloads it on every resume. From the loading flag and details it picks a spinner, a not-found
 * message or DetailContent. Deletion needs confirmation in DeleteDialog, whose visibility is held
 * locally while the deleting flag comes from the model. Dial and email go out as intents, with a
 * toast when no app can handle them.
 */
package com.brilevio.simplecontacts.ui.detail

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Message
import androidx.compose.material.icons.outlined.Notes
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.domain.ContactDetails
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.messaging.MessagingApp
import com.brilevio.simplecontacts.messaging.MessagingApps
import com.brilevio.simplecontacts.ui.components.ContactAvatar
import com.brilevio.simplecontacts.ui.components.StoreLabel
import com.brilevio.simplecontacts.ui.components.favoriteGold

@Composable
fun ContactDetailScreen(
    repository: ContactRepository,
    ref: ContactRef,
    onBack: () -> Unit,
    onEdit: (ContactRef) -> Unit,
) {
    // The key holds one model per contact within the same ViewModelStoreOwner. Without it, opening
    // a second contact would hand back the first contact's model, because the factory only runs
    // when an instance is first created.
    val model: ContactDetailViewModel = viewModel(
        key = "detail_${ref.stableKey}",
        factory = ContactDetailViewModel.factory(repository, ref),
    )
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so no state
    // updates arrive in the background.
    val state by model.ui.collectAsStateWithLifecycle()
    // Only whether the dialog is shown lives here; whether a delete is in progress comes from
    // state.deleting.
    var deleteRequested by remember { mutableStateOf(false) }
    val context = LocalContext.current

    // This runs on every ON_RESUME, the first one included. Data is fetched again when the user
    // comes back from the edit screen or from an app launched below.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        model.reload()
    }

    // Copying to a local val lets the null checks below smart-cast. state.details read through the
    // delegated property would not.
    val details = state.details
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (details?.store) {
                            // The null branch covers loading and a missing contact, so the title
                            // falls back to "Contact".
                            ContactStore.APP -> "App contact"
                            ContactStore.PHONE -> "Phone contact"
                            null -> "Contact"
                        },
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                actions = {
                    if (details != null) {
                        val fav = details.favorite
                        // The star is drawn from details.favorite, so it only flips after the
                        // model publishes updated details.
                        IconButton(
                            onClick = model::toggleFavorite,
                            modifier = Modifier.testTag("detail_favorite"),
                        ) {
                            Icon(
                                imageVector = if (fav) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                contentDescription = if (fav) "Remove from favorites" else "Add to favorites",
                                tint = if (fav) favoriteGold
                                else LocalContentColor.current,
                            )
                        }
                        // Hands back the same ref this screen was opened with, not the loaded
                        // details.
                        IconButton(
                            onClick = { onEdit(ref) },
                            modifier = Modifier.testTag("detail_edit"),
                        ) {
                            Icon(Icons.Filled.Edit, "Edit")
                        }
                        IconButton(
                            onClick = { deleteRequested = true },
                            modifier = Modifier.testTag("detail_delete"),
                        ) {
                            Icon(Icons.Filled.Delete, "Delete")
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        when {
            // Loading is checked first, so the spinner wins even if details from an earlier load
            // are still in state.
            state.loading -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // Reached only when not loading. Any state.error is shown in place of the default
            // text; with no error, the contact is taken to be gone.
            details == null -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        state.error ?: "This contact no longer exists.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    TextButton(onClick = onBack) { Text("Back") }
                }
            }

            else -> DetailContent(
                details = details,
                deleteError = state.error,
                context = context,
                modifier = Modifier.padding(innerPadding),
            )
        }
    }

    // The dialog sits outside the Scaffold and also needs details. If a reload clears details, the
    // dialog disappears even though deleteRequested stays true.
    if (deleteRequested && details != null) {
        // onConfirm closes the dialog first, then passes onBack to model.delete instead of calling
        // it here, so when to leave the screen is up to the model.
        DeleteDialog(
            details = details,
            deleting = state.deleting,
            onDismiss = { deleteRequested = false },
            onConfirm = {
                deleteRequested = false
                model.delete(onBack)
            },
        )
    }
}

/**
 * Scrollable body: avatar, name, store label, a row of quick actions, then one row per present
 * field. Any error from the state is shown at the bottom.
 */
@Composable
private fun DetailContent(
    details: ContactDetails,
    deleteError: String?,
    context: Context,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ContactAvatar(
            photo = details.photo,
            name = details.name,
            size = 168.dp,
            shape = RoundedCornerShape(40.dp),
        )
        Spacer(Modifier.height(16.dp))
        Text(
            details.name,
            style = MaterialTheme.typography.headlineMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("detail_name"),
        )
        Spacer(Modifier.height(6.dp))
        StoreLabel(details.store)

        Spacer(Modifier.height(16.dp))
        // Messaging apps available for this number; phone contacts also pass their contact id.
        val phone = details.phone
        // Only phone contacts carry a contactId, taken through a safe cast. App contacts pass
        // null.
        val contactId = (details.ref as? ContactRef.Phone)?.contactId
        // Looking up the installed messaging apps runs again only when the number or contactId
        // changes. context is not a key.
        val messagingApps = remember(phone, contactId) {
            if (phone != null) MessagingApps.available(context, phone, contactId) else emptyList()
        }
        // messagingApps is empty whenever phone is null, so the row appears exactly when there is
        // a phone number.
        if (phone != null || messagingApps.isNotEmpty()) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (phone != null) {
                    DetailAction(
                        icon = Icons.Outlined.Phone,
                        label = "Call",
                        onClick = { launchDial(context, phone) },
                    )
                    DetailAction(
                        icon = Icons.Outlined.Message,
                        label = "Message",
                        onClick = { MessagingApps.openSms(context, phone) },
                        modifier = Modifier.testTag("detail_message"),
                    )
                }
                // One tile per installed app, placed after Call and Message in the same row.
                messagingApps.forEach { app ->
                    MessagingAppAction(app) { MessagingApps.open(context, app) }
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        Spacer(Modifier.height(4.dp))

        // Each row appears only when its field is non-null. Phone and email rows are tappable and
        // launch the matching app.
        details.phone?.let { number ->
            DetailRow(
                icon = {
                    Icon(Icons.Outlined.Phone, null, tint = MaterialTheme.colorScheme.primary)
                },
                label = "Phone",
                value = number,
                onClick = { launchDial(context, number) },
                modifier = Modifier.testTag("detail_phone"),
            )
        }
        details.email?.let { email ->
            DetailRow(
                icon = {
                    Icon(Icons.Outlined.Email, null, tint = MaterialTheme.colorScheme.primary)
                },
                label = "Email",
                value = email,
                onClick = { launchEmail(context, email) },
                modifier = Modifier.testTag("detail_email"),
            )
        }
        // No onClick is passed, so DetailRow leaves the notes row without a clickable modifier.
        details.notes?.let { notes ->
            DetailRow(
                icon = {
                    Icon(Icons.Outlined.Notes, null, tint = MaterialTheme.colorScheme.primary)
                },
                label = "Notes",
                value = notes,
            )
        }

        // Here error is shown alongside loaded details, so it is labelled as a delete error rather
        // than a load error.
        if (deleteError != null) {
            Spacer(Modifier.height(16.dp))
            Text(
                deleteError,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Circular action button with its label underneath. */
@Composable
private fun DetailAction(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the 48dp circle takes taps; the text label underneath does not. The label also serves
    // as the icon's content description.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        Surface(
            modifier = Modifier
                .size(48.dp)
                .clickable(onClick = onClick),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Icon(
                icon,
                contentDescription = label,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.padding(12.dp),
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Per-app action tile using the installed messaging app's own icon. */
@Composable
private fun MessagingAppAction(app: MessagingApp, onClick: () -> Unit) {
    // The app's drawable is rendered once into a 96x96 bitmap and cached per package name.
    // Recompositions reuse it instead of drawing the icon again.
    val bitmap = remember(app.packageName) { app.icon.toBitmap(96, 96).asImageBitmap() }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Image(
            bitmap = bitmap,
            contentDescription = app.label,
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick),
        )
        Spacer(Modifier.height(4.dp))
        Text(
            app.label,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * A labelled value row. clickable is added before padding, so the 10dp vertical padding is part of
 * the touch area. With a null onClick, then() adds the empty Modifier and the row takes no taps.
 */
@Composable
private fun DetailRow(
    icon: @Composable () -> Unit,
    label: String,
    value: String,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 10.dp),
    ) {
        icon()
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
private fun DeleteDialog(
    details: ContactDetails,
    deleting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // The when has no else, so a new ContactStore value will not compile until it gets its own
    // title and message.
    val (title, message) = when (details.store) {
        ContactStore.APP -> "Delete from Simple Contacts?" to
            "This removes ${details.name} from Simple Contacts. The phone's address book is not changed."
        ContactStore.PHONE -> "Delete from the phone?" to
            "This deletes ${details.name} from your phone, including from any account it syncs with."
    }
    // Confirm is disabled while deleting, but Cancel and dismissal stay available.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("delete_dialog"),
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            TextButton(
                onClick = onConfirm,
                enabled = !deleting,
                modifier = Modifier.testTag("confirm_delete"),
            ) { Text(if (deleting) "Deleting..." else "Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * ACTION_DIAL opens the dialer with the number filled in without placing the call, so no call
 * permission is needed. Uri.fromParts escapes the number as the scheme-specific part.
 */
private fun launchDial(context: Context, number: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No dialer app found", Toast.LENGTH_SHORT).show()
    }
}

/**
 * ACTION_SENDTO with a mailto URI limits the choice to apps that handle mailto addresses. As with
 * dialing, a missing handler ends in a toast instead of a crash.
 */
private fun launchEmail(context: Context, email: String) {
    try {
        context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null)))
    } catch (e: ActivityNotFoundException) {
        Toast.makeText(context, "No mail app found", Toast.LENGTH_SHORT).show()
    }
}
