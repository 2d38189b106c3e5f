/*
 * Draws the main contacts screen. It has a top bar with a rows/photos toggle and an export/import
 * menu, bottom tabs, a search field, source chips, and a list or grid of contacts, all driven by
 * ContactListViewModel. Each piece of state is read from a view-model StateFlow with
 * collectAsStateWithLifecycle. Each user action calls a view-model setter, and the screen
 * recomposes from the new `visibleContacts`. Permission state for phone contacts is checked and
 * requested here, and any change triggers `loadPhoneIfAllowed`, while a separate effect shows
 * view-model messages as snackbars. ContactRow and ContactTile are the two layouts for one contact
 * and take the same open and favorite callbacks.
 */
package com.brilevio.simplecontacts.ui.list

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.ViewList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilevio.simplecontacts.domain.ContactChip
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactSummary
import com.brilevio.simplecontacts.ui.components.ContactAvatar
import com.brilevio.simplecontacts.ui.components.StoreLabel
import com.brilevio.simplecontacts.ui.components.favoriteGold
import com.brilevio.simplecontacts.ui.permission.PermissionPrefs
import com.brilevio.simplecontacts.ui.permission.PhonePermissionBanner
import com.brilevio.simplecontacts.ui.permission.PhonePermissionMessage
import com.brilevio.simplecontacts.ui.permission.rememberContactsPermissionState
import java.time.LocalDate

@Composable
fun ContactListScreen(
    onAdd: () -> Unit,
    onOpenContact: (ContactRef) -> Unit
) {
    // `viewModel()` returns the instance held by the nearest ViewModelStoreOwner, so tab, chip,
    // query and view mode outlive recomposition; only `showMenu` below is purely local.
    val viewModel: ContactListViewModel = viewModel()
    val selectedTab by viewModel.tab.collectAsStateWithLifecycle()
    val selectedChip by viewModel.chip.collectAsStateWithLifecycle()
    val query by viewModel.query.collectAsStateWithLifecycle()
    val viewMode by viewModel.viewMode.collectAsStateWithLifecycle()
    // This is the exact list that gets rendered; the screen does no filtering or sorting of its
    // own, so any change to what appears belongs in the view model.
    val visibleContacts by viewModel.visibleContacts.collectAsStateWithLifecycle()
    // The lambda runs `loadPhoneIfAllowed`, the same call the effect keyed on `readGranted` makes,
    // so phone contacts can be requested from either path.
    val permission = rememberContactsPermissionState {
        viewModel.loadPhoneIfAllowed()
    }
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    // Held with `remember` rather than in the view model, so the menu's open state is dropped when
    // this composable leaves composition.
    var showMenu by remember { mutableStateOf(false) }
    // The system save picker hands back null when the user cancels, so export runs only once a
    // destination has actually been chosen.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/x-vcard")
    ) { uri ->
        if (uri != null) {
            viewModel.exportContacts(uri)
        }
    }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            viewModel.importContacts(uri)
        }
    }

    // Keyed on Unit, so this runs once on first composition. It prompts only if read access is
    // missing and PermissionPrefs has no record of an earlier request, so the dialog is not forced
    // on every visit.
    LaunchedEffect(Unit) {
        if (!permission.readGranted && !PermissionPrefs.wasRequested(context)) {
            permission.request()
        }
    }
    // Keyed on `readGranted`, so it runs once on entry and again each time the grant changes, for
    // example false to true right after the user accepts.
    LaunchedEffect(permission.readGranted) {
        viewModel.loadPhoneIfAllowed()
    }
    // `showSnackbar` suspends until the snackbar is dismissed, so messages queue up and appear one
    // at a time in emission order rather than replacing each other.
    LaunchedEffect(Unit) {
        viewModel.messages.collect { message ->
            snackbarHostState.showSnackbar(message)
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Contacts") },
                actions = {
                    IconButton(
                        onClick = viewModel::toggleViewMode,
                        modifier = Modifier.testTag("view_toggle")
                    ) {
                        // The icon and description name the mode the button switches to: in ROWS
                        // it shows the grid icon and says "Switch to photos".
                        Icon(
                            imageVector = if (viewMode == ListViewMode.ROWS) Icons.Outlined.GridView else Icons.Outlined.ViewList,
                            contentDescription = if (viewMode == ListViewMode.ROWS) "Switch to photos" else "Switch to rows"
                        )
                    }
                    Box {
                        IconButton(
                            onClick = { showMenu = true },
                            modifier = Modifier.testTag("more_menu")
                        ) {
                            Icon(Icons.Outlined.MoreVert, contentDescription = "More")
                        }
                        // The menu sits in the same Box as the MoreVert button, so it opens
                        // anchored to that button.
                        DropdownMenu(
                            expanded = showMenu,
                            onDismissRequest = { showMenu = false }
                        ) {
                            // The menu is closed before the picker launches.
                            // `LocalDate.toString()` is ISO year-month-day, so the suggested name
                            // reads SimpleContacts-<year>-<month>-<day>.vcf, which the user may
                            // still edit.
                            DropdownMenuItem(
                                text = { Text("Export") },
                                onClick = {
                                    showMenu = false
                                    exportLauncher.launch("SimpleContacts-" + LocalDate.now() + ".vcf")
                                },
                                modifier = Modifier.testTag("export_contacts")
                            )
                            DropdownMenuItem(
                                text = { Text("Import") },
                                onClick = {
                                    showMenu = false
                                    importLauncher.launch(arrayOf("*/*"))
                                },
                                modifier = Modifier.testTag("import_contacts")
                            )
                        }
                    }
                }
            )
        },
        bottomBar = {
            NavigationBar {
                // One item per ListTab entry, in declaration order. The `when` over tabs is
                // exhaustive, so a new tab will not compile until it has an icon. Test tags come
                // out as e.g. `tab_recent`.
                ListTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { viewModel.setTab(tab) },
                        icon = {
                            Icon(
                                when (tab) {
                                    ListTab.CONTACTS -> Icons.Outlined.Person
                                    ListTab.RECENT -> Icons.Outlined.History
                                    ListTab.FAVORITES -> Icons.Filled.Star
                                },
                                contentDescription = null
                            )
                        },
                        label = { Text(tab.label) },
                        modifier = Modifier.testTag("tab_${tab.name.lowercase()}")
                    )
                }
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Add") },
                icon = { Icon(Icons.Outlined.Add, contentDescription = null) },
                onClick = onAdd,
                modifier = Modifier.testTag("add_contact")
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The field keeps no text of its own; each keystroke goes to `setQuery`, and the shown
            // value is whatever the view model emits back.
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::setQuery,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .testTag("search_field"),
                singleLine = true,
                placeholder = { Text("Search by name, phone, or email") },
                leadingIcon = {
                    Icon(Icons.Outlined.Search, contentDescription = null)
                },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // The clear button appears only while the query is non-empty and resets it
                        // through the same setter the field uses.
                        IconButton(
                            onClick = { viewModel.setQuery("") },
                            modifier = Modifier.testTag("search_clear")
                        ) {
                            Icon(Icons.Outlined.Close, contentDescription = "Clear search")
                        }
                    }
                },
                shape = RoundedCornerShape(28.dp)
            )

            // Chips appear only on the Contacts tab, one per ContactChip entry, tagged e.g.
            // `chip_phone`.
            if (selectedTab == ListTab.CONTACTS) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ContactChip.entries.forEach { chip ->
                        FilterChip(
                            selected = selectedChip == chip,
                            onClick = { viewModel.setChip(chip) },
                            label = { Text(chip.label) },
                            modifier = Modifier.testTag("chip_${chip.name.lowercase()}")
                        )
                    }
                }
            }
            // This shows the banner while any chip other than PHONE is active and read access is
            // missing. It cannot overlap with the full-screen message below, because that one
            // needs PHONE.
            if (selectedTab == ListTab.CONTACTS && selectedChip != ContactChip.PHONE && !permission.readGranted) {
                PhonePermissionBanner(permission)
            }

            // With PHONE selected and no read access, the whole list area is replaced. The
            // message's callback switches to the APP chip as a way out without granting.
            if (selectedTab == ListTab.CONTACTS && selectedChip == ContactChip.PHONE && !permission.readGranted) {
                PhonePermissionMessage(permission) {
                    viewModel.setChip(ContactChip.APP)
                }
            } else if (visibleContacts.isEmpty()) {
                // Reached only when the permission case above does not apply. It passes whether a
                // search is active so EmptyState can pick its wording.
                EmptyState(selectedTab, query.isNotEmpty(), selectedChip)
            } else if (viewMode == ListViewMode.ROWS) {
                // The 96dp bottom padding keeps the last row clear of the floating Add button.
                // Keys come from `stableKey`, so item state follows a contact when the list
                // reorders. Keys must be unique within the list, because Compose rejects
                // duplicates at runtime.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("contact_rows"),
                    contentPadding = PaddingValues(top = 4.dp, bottom = 96.dp)
                ) {
                    items(
                        visibleContacts,
                        key = { it.ref.stableKey }
                    ) { summary ->
                        ContactRow(
                            summary = summary,
                            onOpen = onOpenContact,
                            onToggleFavorite = { toggled ->
                                viewModel.toggleFavorite(toggled, !toggled.favorite)
                            }
                        )
                    }
                }
            } else {
                // Adaptive columns are each at least 112dp wide, so the column count rises with
                // screen width. A tile's 88dp avatar plus 4dp padding on each side (96dp) always
                // fits in one column.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("contact_grid"),
                    contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 96.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    items(
                        visibleContacts,
                        key = { it.ref.stableKey }
                    ) { summary ->
                        ContactTile(
                            summary = summary,
                            onOpen = onOpenContact,
                            onToggleFavorite = { toggled ->
                                viewModel.toggleFavorite(toggled, !toggled.favorite)
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * One contact as a full-width row. Favorites get `primaryContainer` at 35% alpha, and others stay
 * transparent. The background and click handler come before the padding, so the tint and ripple
 * cover the padded area too.
 */
@Composable
internal fun ContactRow(
    summary: ContactSummary,
    onOpen: (ContactRef) -> Unit,
    onToggleFavorite: (ContactSummary) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (summary.favorite) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                } else {
                    Color.Transparent
                }
            )
            .clickable { onOpen(summary.ref) }
            .padding(start = 16.dp, top = 7.dp, bottom = 7.dp, end = 4.dp)
            .testTag("contact_row"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ContactAvatar(summary.photo, summary.name, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        // The weighted column takes whatever width is left after the avatar, star button and
        // chevron, so long names and subtitles end in an ellipsis instead of pushing those off
        // screen.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    summary.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                StoreLabel(summary.store)
            }
            // Phone wins over email; email shows only when phone is null, and with neither the row
            // has a single text line.
            val subtitle = summary.phone ?: summary.email
            if (subtitle != null) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The IconButton consumes its own tap, so pressing the star toggles favorite without also
        // firing the row's open handler.
        IconButton(
            onClick = { onToggleFavorite(summary) },
            modifier = Modifier.testTag("favorite_toggle")
        ) {
            FavoriteIcon(summary.favorite)
        }
        Icon(
            Icons.Outlined.ChevronRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.outline
        )
    }
}

/**
 * The grid version of ContactRow, with the same favorite tint, now clipped to a 20dp rounded
 * shape, and the same open and favorite callbacks.
 */
@Composable
internal fun ContactTile(
    summary: ContactSummary,
    onOpen: (ContactRef) -> Unit,
    onToggleFavorite: (ContactSummary) -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (summary.favorite) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
                } else {
                    Color.Transparent
                },
                shape = RoundedCornerShape(20.dp)
            )
            .clickable { onOpen(summary.ref) }
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box {
            ContactAvatar(summary.photo, summary.name, size = 88.dp)
            // The star is overlaid on the avatar's top-end corner at 32dp. As in the row, its
            // click is handled separately from the tile's open click.
            IconButton(
                onClick = { onToggleFavorite(summary) },
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(32.dp)
                    .testTag("favorite_toggle")
            ) {
                FavoriteIcon(summary.favorite)
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            summary.name,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth()
        )
        StoreLabel(summary.store)
    }
}

/**
 * The content description names the action a tap will perform, not the current state, so a
 * favorite reads "Remove from favorites".
 */
@Composable
private fun FavoriteIcon(favorite: Boolean) {
    Icon(
        if (favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
        contentDescription = if (favorite) "Remove from favorites" else "Add to favorites",
        tint = if (favorite) favoriteGold else MaterialTheme.colorScheme.outline
    )
}

/**
 * Shown whenever `visibleContacts` is empty. The icon follows the tab, and the title and body come
 * from the first matching branch below.
 */
@Composable
private fun EmptyState(tab: ListTab, searching: Boolean, chip: ContactChip) {
    Box(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                when (tab) {
                    ListTab.CONTACTS -> Icons.Outlined.Person
                    ListTab.RECENT -> Icons.Outlined.History
                    ListTab.FAVORITES -> Icons.Filled.Star
                },
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(12.dp))
            // Branch order decides precedence: an active search beats everything, so searching
            // Favorites shows "No matches". The chip is checked only after RECENT and FAVORITES,
            // so chip wording appears only on the Contacts tab.
            val (title, body) = when {
                searching -> "No matches" to "Try another name, number, or email."
                tab == ListTab.RECENT -> "No recent contacts" to "Contacts you open appear here."
                tab == ListTab.FAVORITES -> "No favorites yet" to "Tap the star on a contact to keep it here."
                chip == ContactChip.PHONE -> "No phone contacts" to "Contacts saved on this phone will appear here."
                chip == ContactChip.APP -> "No App contacts yet" to "Tap Add to create a private contact."
                else -> "No contacts yet" to "Tap Add to create your first contact."
            }
            Text(title, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                body,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}
