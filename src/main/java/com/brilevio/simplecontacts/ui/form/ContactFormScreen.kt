/*
 * Runs a contact editor whose state lives in a ContactFormViewModel. The screen reads the model's
 * ui state and sends every field edit, save, discard and photo change back to it. Photos go out
 * and come back in two steps: the camera or the system photo picker produces a Uri that goes to
 * onOpenCrop, and the cropped file later arrives as cropResultPath, is stored as a pending photo,
 * and is then acknowledged through onCropResultConsumed. Saving to the phone store depends on
 * contacts write permission. A grant switches the destination to Phone only when the request came
 * from the Phone chip, which a flag shared between the chooser and the permission callback
 * records.
 */
package com.brilevio.simplecontacts.ui.form

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.PhotoCameraBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplecontacts.TestHooks
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.ui.components.ContactAvatar
import com.brilevio.simplecontacts.ui.components.StoreLabel
import com.brilevio.simplecontacts.ui.permission.rememberContactsPermissionState
import java.io.File

/** Full-screen editor for a new or existing contact. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactFormScreen(
    repository: ContactRepository,
    ref: ContactRef?,
    cropResultPath: String?,
    onCropResultConsumed: () -> Unit,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onOpenCrop: (Uri) -> Unit,
) {
    // The key gives each contact, or "new", its own model instance within the owner, so opening
    // another contact never reuses a model built for a different ref. The factory runs only when
    // no instance exists yet for that key.
    val model: ContactFormViewModel = viewModel(
        key = "form_${ref?.stableKey ?: "new"}",
        factory = ContactFormViewModel.factory(repository, ref),
    )
    // Collection is lifecycle-aware, so the state flow is not read while the screen is below
    // STARTED. Every recomposition reads the latest ui through this delegate.
    val ui by model.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Only the Phone chip (and its Allow access button) sets this before requesting. A permission
    // request started by the Save button therefore leaves it false, and a grant from that request
    // does not change the destination.
    var rationaleAsked by rememberSaveable { mutableStateOf(false) }
    val permissions = rememberContactsPermissionState { granted ->
        // Promote a phone-destination choice only if the prompt came from choosing Phone.
        if (granted && rationaleAsked) model.setDestination(ContactStore.PHONE)
        // The flag is reset after every callback, granted or not, so a later prompt from Save is
        // never mistaken for one started by the Phone chip.
        rationaleAsked = false
    }

    // Back discards the unsaved edits, same as Cancel.
    BackHandler {
        // discard runs before onBack so the model drops the edits before navigation leaves the
        // screen. The Cancel icon in the app bar repeats the same pair.
        model.discard()
        onBack()
    }

    // Consume the crop path handed back through the crop destination.
    LaunchedEffect(cropResultPath) {
        // The effect reruns whenever the path key changes. The null check skips the first
        // composition and the state after the caller clears the path. Acknowledging only after
        // setPendingPhoto means the file is stored before the caller is told it can drop the path.
        if (cropResultPath != null) {
            model.setPendingPhoto(File(cropResultPath))
            onCropResultConsumed()
        }
    }

    // Capture destination is a cache file passed to the camera by FileProvider URI.
    var captureTarget by rememberSaveable { mutableStateOf<File?>(null) }
    // A true result alone is not trusted. The target must also exist and have a non-zero length
    // before it goes to crop. For example, ok = true with a 0-byte file takes the delete branch.
    // captureTarget is cleared in both branches so a later result never reuses a stale file.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val target = captureTarget
        if (ok && target != null && target.exists() && target.length() > 0) {
            onOpenCrop(Uri.fromFile(target))
        } else {
            // Removes the unused cache file when the capture failed, was cancelled or left it
            // empty. The safe call covers a result that arrives with no target recorded.
            target?.delete()
        }
        captureTarget = null
    }
    // The picker returns null when the user backs out without choosing, so only a real selection
    // reaches the crop step.
    val pickMedia = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) onOpenCrop(uri)
    }

    // Recomputed only when the context changes. It needs both camera hardware and an activity that
    // resolves ACTION_IMAGE_CAPTURE. If either is missing the value is false, and the Take photo
    // menu item is not shown.
    val hasCamera = remember(context) {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) &&
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.packageManager) != null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (ui.isEdit) "Edit contact" else "Add contact") },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            model.discard()
                            onBack()
                        },
                        modifier = Modifier.testTag("form_cancel"),
                    ) {
                        Icon(Icons.Outlined.Close, contentDescription = "Cancel")
                    }
                },
                actions = {
                    TextButton(
                        onClick = {
                            if (ui.targetStore == ContactStore.PHONE && !permissions.writeGranted) {
                                // With Phone as the target and no write permission, Save only
                                // requests permission. rationaleAsked stays false here, so a grant
                                // does not save anything by itself; the user must tap Save again.
                                permissions.request()
                            } else {
                                // onSaved is handed to the model, and the model decides when to
                                // call it.
                                model.save(onSaved)
                            }
                        },
                        enabled = !ui.saving && !ui.loading,
                        modifier = Modifier.testTag("form_save"),
                    ) {
                        // The icon has no description because the Text next to it already labels
                        // the button.
                        Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                        // The label changes while saving, and the button is disabled for the same
                        // saving flag and during loading.
                        Text(if (ui.saving) "Saving..." else "Save", modifier = Modifier.padding(start = 4.dp))
                    }
                },
            )
        },
    ) { innerPadding ->
        when {
            // Nothing is editable until loading ends. Save is disabled during this phase as well.
            ui.loading -> {
                Box(Modifier.fillMaxSize().padding(innerPadding), Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            else -> {
                // The modifier order matters. innerPadding keeps content below the app bar.
                // imePadding comes before verticalScroll so the scroll area shrinks above the
                // keyboard. The last padding insets the scrolled content itself.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(innerPadding)
                        .imePadding()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // takePhoto gets a setter lambda so the new cache file is written into this
                    // screen's captureTarget state, which the takePicture result callback reads
                    // later.
                    PhotoHeader(
                        ui = ui,
                        canTakePhoto = hasCamera,
                        onTakePhoto = {
                            takePhoto(context, takePicture) { captureTarget = it }
                        },
                        onChooseGallery = {
                            chooseFromGallery(onOpenCrop, pickMedia)
                        },
                        onRemovePhoto = { model.removePhoto() },
                    )
                    Spacer(Modifier.height(16.dp))

                    // An existing contact shows a fixed store label. Only a new contact gets the
                    // destination chips.
                    if (ui.isEdit) {
                        // Editing an existing contact shows its store instead of a chooser.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "Stored in",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            StoreLabel(ui.store)
                        }
                    } else {
                        // Choosing App needs no permission. Choosing Phone requests contacts
                        // permission whenever read or write is missing, setting rationaleAsked
                        // first so the grant callback switches the destination. With both
                        // permissions already granted it switches at once.
                        DestinationChooser(
                            selected = ui.destination,
                            writeGranted = permissions.writeGranted,
                            permanentlyDenied = permissions.permanentlyDenied,
                            onSelectApp = { model.setDestination(ContactStore.APP) },
                            onSelectPhone = {
                                if (!permissions.readGranted || !permissions.writeGranted) {
                                    rationaleAsked = true
                                    permissions.request()
                                } else {
                                    model.setDestination(ContactStore.PHONE)
                                }
                            },
                            onOpenSettings = permissions::openSettings,
                        )
                    }

                    Spacer(Modifier.height(12.dp))

                    // Each field writes through its model setter. The supporting text appears only
                    // when the matching error is non-null; otherwise the lambda is null and no
                    // supporting text is composed.
                    OutlinedTextField(
                        value = ui.name,
                        onValueChange = model::onNameChange,
                        label = { Text("Name") },
                        singleLine = true,
                        isError = ui.nameError != null,
                        supportingText = ui.nameError?.let { { Text(it) } },
                        modifier = Modifier.fillMaxWidth().testTag("form_name"),
                    )
                    Spacer(Modifier.height(4.dp))
                    // KeyboardType.Phone only picks the soft keyboard layout. Any text can still
                    // be pasted or typed.
                    OutlinedTextField(
                        value = ui.phone,
                        onValueChange = model::onPhoneChange,
                        label = { Text("Phone number") },
                        singleLine = true,
                        isError = ui.phoneError != null,
                        supportingText = ui.phoneError?.let { { Text(it) } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth().testTag("form_phone"),
                    )
                    Spacer(Modifier.height(4.dp))
                    // The Email keyboard type is likewise only a keyboard hint. Validation is
                    // reported back through emailError.
                    OutlinedTextField(
                        value = ui.email,
                        onValueChange = model::onEmailChange,
                        label = { Text("Email") },
                        singleLine = true,
                        isError = ui.emailError != null,
                        supportingText = ui.emailError?.let { { Text(it) } },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth().testTag("form_email"),
                    )
                    Spacer(Modifier.height(4.dp))
                    // Notes grows from three to seven visible lines and scrolls inside the field
                    // beyond that.
                    OutlinedTextField(
                        value = ui.notes,
                        onValueChange = model::onNotesChange,
                        label = { Text("Notes") },
                        minLines = 3,
                        maxLines = 7,
                        modifier = Modifier.fillMaxWidth().testTag("form_notes"),
                    )

                    // Uses the same condition as the Save button's permission branch, so this
                    // warning appears exactly when tapping Save will prompt for permission instead
                    // of saving.
                    if (ui.targetStore == ContactStore.PHONE && !permissions.writeGranted) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Contacts permission is needed to save this contact on the phone.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    // Shown only while the model reports a save error. The tag lets tests find the
                    // message.
                    ui.error?.let { message ->
                        Spacer(Modifier.height(12.dp))
                        Text(
                            message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.testTag("form_error"),
                        )
                    }
                    // Leaves space under the last item so it can scroll clear of the bottom edge.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

@Composable
private fun PhotoHeader(
    ui: ContactFormUi,
    canTakePhoto: Boolean,
    onTakePhoto: () -> Unit,
    onChooseGallery: () -> Unit,
    onRemovePhoto: () -> Unit,
) {
    // Menu visibility is local to the header. Every item closes the menu before running its
    // action, so the menu is already dismissed when another activity opens.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        // The camera badge sits inside this clickable box and has no click handler of its own, so
        // tapping it opens the same menu.
        Box(
            modifier = Modifier
                .size(112.dp)
                .clickable { menuOpen = true }
                .testTag("form_photo"),
        ) {
            // A blank name, e.g. "  ", falls back to "?" for the avatar.
            ContactAvatar(
                ui.displayPhoto,
                ui.name.ifBlank { "?" },
                112.dp,
                contentDescription = if (ui.displayPhoto != null) "Contact photo" else "No photo",
            )
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier.align(Alignment.BottomEnd).size(32.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.PhotoCameraBack,
                    contentDescription = "Change photo",
                    modifier = Modifier.size(18.dp),
                )
            }
        }
        // The menu is anchored to the outer Box, so it opens next to the avatar.
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // Take photo is offered only when hasCamera was true for this context.
            if (canTakePhoto) {
                DropdownMenuItem(
                    text = { Text("Take photo") },
                    onClick = {
                        menuOpen = false
                        onTakePhoto()
                    },
                    modifier = Modifier.testTag("photo_take"),
                )
            }
            // Gallery is always offered, because the system picker, or a test-injected Uri, needs
            // no camera.
            DropdownMenuItem(
                text = { Text("Choose from gallery") },
                onClick = {
                    menuOpen = false
                    onChooseGallery()
                },
                modifier = Modifier.testTag("photo_gallery"),
            )
            // Remove photo is offered only when a photo is currently shown.
            if (ui.displayPhoto != null) {
                DropdownMenuItem(
                    text = { Text("Remove photo") },
                    onClick = {
                        menuOpen = false
                        onRemovePhoto()
                    },
                    modifier = Modifier.testTag("photo_remove"),
                )
            }
        }
    }
}

@Composable
private fun DestinationChooser(
    selected: ContactStore,
    writeGranted: Boolean,
    permanentlyDenied: Boolean,
    onSelectApp: () -> Unit,
    onSelectPhone: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip reflects the model's destination. Tapping it only sends the choice up; it
            // does not select the chip by itself.
            FilterChip(
                selected = selected == ContactStore.APP,
                onClick = onSelectApp,
                label = { Text("In the app") },
                modifier = Modifier.testTag("destination_app"),
            )
            FilterChip(
                selected = selected == ContactStore.PHONE,
                onClick = onSelectPhone,
                label = { Text("On this phone") },
                modifier = Modifier.testTag("destination_phone"),
            )
        }
        // The hint follows the selected chip, not the permission state.
        val hint = if (selected == ContactStore.PHONE) {
            "Saved to this phone's address book."
        } else {
            "Stored only in Simple Contacts."
        }
        Text(
            hint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The warning shows only while Phone is selected without write permission. When
        // permanentlyDenied is true the button opens system settings instead of requesting again.
        if (selected == ContactStore.PHONE && !writeGranted) {
            Text(
                if (permanentlyDenied) {
                    "Contacts access is off. Turn it on in system settings to save here."
                } else {
                    "Contacts permission is needed to save on this phone."
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
            // Allow access reuses onSelectPhone, so it goes through the same rationaleAsked
            // request path as tapping the Phone chip.
            TextButton(onClick = if (permanentlyDenied) onOpenSettings else onSelectPhone) {
                Text(if (permanentlyDenied) "Open settings" else "Allow access")
            }
        }
    }
}

/** Points the capture launcher at a fresh cache file. */
private fun takePhoto(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    setCaptureTarget: (File?) -> Unit,
) {
    // The file is created and recorded as captureTarget before launching, so the result callback
    // can find it and either crop it or delete it.
    val file = PhotoFiles.newCaptureFile(context)
    setCaptureTarget(file)
    // If no activity can handle the capture request, the target is cleared, the empty cache file
    // is deleted and a toast is shown. Other exceptions are not caught here.
    try {
        launcher.launch(PhotoFiles.fileProviderUri(context, file))
    } catch (_: ActivityNotFoundException) {
        setCaptureTarget(null)
        file.delete()
        Toast.makeText(context, "No camera app found", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Routes a gallery pick into the crop step. TestHooks can inject a picked photo; otherwise the
 * system Photo Picker is launched.
 */
private fun chooseFromGallery(
    onOpenCrop: (Uri) -> Unit,
    pickMedia: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) {
    // An injected test Uri skips the picker entirely and goes straight to crop, so the pickMedia
    // result callback is never involved.
    val injected = TestHooks.pickedPhotoUri
    if (injected != null) {
        onOpenCrop(injected)
        return
    }
    // ImageOnly limits the picker to images, so video never reaches the crop step.
    pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
}
