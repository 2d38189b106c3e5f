/*
 * Builds the app's navigation graph, starting at the contact list, with detail and edit routes for
 * both app-stored and phone contacts, an add route, and a crop screen. Add and edit share one form
 * destination. The form and the crop screen pass data through the form entry's SavedStateHandle.
 * The form stores "crop_source" before navigating to "crop". The crop screen reads that value from
 * the entry below it, writes "crop_result" there, and pops back. The form collects "crop_result"
 * as a flow and sets it back to null once it has used it.
 */
package com.brilevio.simplecontacts

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brilevio.simplecontacts.data.ContactRepository
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.ui.crop.CropScreen
import com.brilevio.simplecontacts.ui.detail.ContactDetailScreen
import com.brilevio.simplecontacts.ui.form.ContactFormScreen
import com.brilevio.simplecontacts.ui.list.ContactListScreen
import com.brilevio.simplecontacts.ui.navigation.detailRoute
import com.brilevio.simplecontacts.ui.navigation.editRoute
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun SimpleContactsApp(
    repository: ContactRepository
) {
    val navController = rememberNavController()

    NavHost(
        navController = navController,
        startDestination = "list"
    ) {
        composable("list") {
            ContactListScreen(
                onAdd = {
                    navController.navigate("add")
                },
                onOpenContact = { ref ->
                    navController.navigate(ref.detailRoute())
                }
            )
        }

        composable("add") {
            ContactFormDestination(
                repository = repository,
                ref = null,
                navController = navController
            )
        }

        composable(
            route = "detail/app/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) {
            // If the id argument is absent, the lambda returns early and the destination shows
            // nothing.
            val id = it.arguments?.getLong("id") ?: return@composable
            val ref = ContactRef.App(id)
            ContactDetailScreen(
                repository = repository,
                ref = ref,
                onBack = { navController.popBackStack() },
                onEdit = { target -> navController.navigate(target.editRoute()) }
            )
        }

        composable(
            route = "detail/phone/{contactId}?lookupKey={lookupKey}",
            arguments = listOf(
                navArgument("contactId") { type = NavType.LongType },
                navArgument("lookupKey") {
                    type = NavType.StringType
                    // The empty default makes the lookupKey query parameter optional, so a route
                    // such as "detail/phone/42" still matches with lookupKey "".
                    defaultValue = ""
                }
            )
        ) {
            val contactId = it.arguments?.getLong("contactId") ?: return@composable
            // This fallback to "" matches the declared default, so ContactRef.Phone always
            // receives a non-null key.
            val lookupKey = it.arguments?.getString("lookupKey") ?: ""
            val ref = ContactRef.Phone(contactId, lookupKey)
            ContactDetailScreen(
                repository = repository,
                ref = ref,
                onBack = { navController.popBackStack() },
                onEdit = { target -> navController.navigate(target.editRoute()) }
            )
        }

        composable(
            route = "edit/app/{id}",
            arguments = listOf(navArgument("id") { type = NavType.LongType })
        ) { entry ->
            val id = entry.arguments?.getLong("id") ?: return@composable
            ContactFormDestination(
                repository = repository,
                ref = ContactRef.App(id),
                navController = navController
            )
        }

        composable(
            route = "edit/phone/{contactId}?lookupKey={lookupKey}",
            arguments = listOf(
                navArgument("contactId") { type = NavType.LongType },
                navArgument("lookupKey") {
                    type = NavType.StringType
                    defaultValue = ""
                }
            )
        ) { entry ->
            val contactId = entry.arguments?.getLong("contactId") ?: return@composable
            // The edit route handles lookupKey the same way as the phone detail route, so an edit
            // opened without a key builds ContactRef.Phone(contactId, "").
            val lookupKey = entry.arguments?.getString("lookupKey") ?: ""
            ContactFormDestination(
                repository = repository,
                ref = ContactRef.Phone(contactId, lookupKey),
                navController = navController
            )
        }

        composable("crop") {
            // The entry below crop is captured once, on first composition, and reused afterwards.
            // That entry is the form that stored crop_source and will read crop_result.
            val cropEntry = remember(navController) {
                navController.previousBackStackEntry
            }
            // When the form stored no "crop_source", this is null and CropScreen receives a null
            // source.
            val sourceUri = remember(cropEntry) {
                cropEntry?.savedStateHandle?.get<String>("crop_source")?.let(Uri::parse)
            }
            CropScreen(
                sourceUri = sourceUri,
                onBack = { navController.popBackStack() },
                onSave = { croppedFile ->
                    cropEntry?.savedStateHandle?.set("crop_result", croppedFile.absolutePath)
                    navController.popBackStack()
                }
            )
        }
    }
}

@Composable
private fun ContactFormDestination(
    repository: ContactRepository,
    ref: ContactRef?,
    navController: NavHostController
) {
    // This handle belongs to the form's own entry. When crop is on top, crop's
    // previousBackStackEntry is this same entry, so both screens read and write one handle.
    val handle = navController.currentBackStackEntry?.savedStateHandle
    val cropResultPath by remember(handle) {
        // Without a handle, a MutableStateFlow that never changes stands in, so cropResultPath
        // simply stays null.
        handle?.getStateFlow<String?>("crop_result", null)
            ?: MutableStateFlow<String?>(null)
    }.collectAsStateWithLifecycle()

    ContactFormScreen(
        repository = repository,
        ref = ref,
        cropResultPath = cropResultPath,
        onCropResultConsumed = {
            handle?.set("crop_result", null)
        },
        onBack = { navController.popBackStack() },
        onSaved = { navController.popBackStack() },
        onOpenCrop = { sourceUri ->
            handle?.set("crop_source", sourceUri.toString())
            navController.navigate("crop")
        }
    )
}
