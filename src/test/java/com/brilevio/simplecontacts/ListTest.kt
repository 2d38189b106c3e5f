/*
 * Checks the contact list screen: ordering and row content across both stores, search, the store
 * chips, and the Recent and Favorites tabs. It also covers the rows and grid toggle, the empty
 * states and how missing contacts access is shown. Rows are read back through their semantics
 * text, so each row becomes a list of its texts: initials, name, store label, then phone or email.
 * Most tests start from seedBothStores, which sets up two app contacts and one starred phone
 * contact and waits until the phone contact appears.
 */
package com.brilevio.simplecontacts

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brilevio.simplecontacts.domain.ContactRef
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ListTest : AppTest() {
    /**
     * Gives one list of texts per node with the tag; the assertions use index 1 for the name and
     * index 2 for the store label.
     */
    private fun rowNames(tag: String = "contact_row") =
        compose.onAllNodesWithTag(tag).fetchSemanticsNodes().map { node ->
            node.config[androidx.compose.ui.semantics.SemanticsProperties.Text].map { it.text }
        }

    private fun seedBothStores(): ContactRef.Phone {
        addAppContact("Carol App", phone = "555 0103")
        addAppContact("alice app", email = "alice@example.com")
        val bob = addPhoneContact("Bob Phone", phone = "555 0102")
        // Bob is starred directly in the provider before launch, so he starts out as a favorite
        // without going through the app.
        runBlocking { phoneStore.setStarred(bob.contactId, true) }
        // Access is granted before launch, so the phone contacts load without a prompt.
        grantContacts()
        launch()
        waitForText("Bob Phone")
        return bob
    }

    @Test
    fun listShowsBothStoresFavoritesFirstThenByNameWithLabelAndPhoneOrEmail() {
        seedBothStores()
        waitForText("Carol App")
        val rows = rowNames()
        // Bob leads as the only favorite; lowercase alice comes before Carol, so names compare
        // without regard to case.
        assertEquals(listOf("Bob Phone", "alice app", "Carol App"), rows.map { it[1] })
        assertEquals(listOf("BP", "Bob Phone", "Phone", "555 0102"), rows[0])
        // alice has no phone, so her email fills the last text.
        assertEquals(listOf("AA", "alice app", "App", "alice@example.com"), rows[1])
        assertEquals(listOf("CA", "Carol App", "App", "555 0103"), rows[2])
    }

    @Test
    fun searchMatchesNameNumberAndEmailThenClears() {
        seedBothStores()
        val search = compose.onNodeWithTag("search_field")
        // A fragment of Carol's number finds her; the later queries match part of an email typed
        // in another case, and then a name.
        search.performTextInput("0103")
        waitUntil { rowNames().size == 1 }
        assertEquals("Carol App", rowNames()[0][1])
        search.performTextReplacement("ALICE@")
        waitUntil { rowNames().singleOrNull()?.get(1) == "alice app" }
        search.performTextReplacement("bob")
        waitUntil { rowNames().singleOrNull()?.get(1) == "Bob Phone" }
        search.performTextReplacement("nobody")
        waitForText("No matches")
        click("search_clear")
        // Clearing the search brings back all three rows.
        waitUntil { rowNames().size == 3 }
    }

    @Test
    fun chipsShowOneStoreEach() {
        seedBothStores()
        click("chip_app")
        waitUntil { rowNames().size == 2 }
        // The App chip keeps only the two app contacts, each labelled App.
        assertTrue(rowNames().all { it[2] == "App" })
        click("chip_phone")
        waitUntil { rowNames().size == 1 }
        assertEquals("Bob Phone", rowNames()[0][1])
    }

    @Test
    fun recentListsOpenedContactsNewestFirstAndFavoritesListsStarredByName() {
        seedBothStores()
        click("tab_recent")
        waitForText("No recent contacts")
        click("tab_contacts")
        // Opening Carol, then Bob, and going back after each one records two visits in that order.
        listOf("Carol App", "Bob Phone").forEach { name ->
            clickText(name)
            waitForTag("detail_name")
            compose.onNode(hasContentDescription("Back")).performClick()
            waitForTag("add_contact")
        }
        click("tab_recent")
        waitUntil { rowNames().size == 2 }
        // Recent puts the newest visit first, so Bob comes before Carol.
        assertEquals(listOf("Bob Phone", "Carol App"), rowNames().map { it[1] })

        click("tab_favorites")
        waitUntil { rowNames().size == 1 }
        assertEquals("Bob Phone", rowNames()[0][1])
        // Carol is App(1) because she was added first; starring her through the repository must
        // update the open tab without any further action.
        runBlocking { app.repository.setFavorite(ContactRef.App(1), true) }
        waitUntil { rowNames().size == 2 }
        // With two favorites, the tab orders them by name.
        assertEquals(listOf("Bob Phone", "Carol App"), rowNames().map { it[1] })
    }

    @Test
    fun favoritesTabAndEmptyListShowTheirEmptyStates() {
        grantContacts()
        launch()
        waitForText("No contacts yet")
        click("tab_favorites")
        waitForText("No favorites yet")
        click("tab_contacts")
        click("chip_phone")
        // Each chip has its own empty message when its store has no contacts.
        waitForText("No phone contacts")
        click("chip_app")
        waitForText("No App contacts yet")
    }

    @Test
    fun viewToggleSwitchesBetweenRowsAndGridAndStarsFromEither() {
        val bob = seedBothStores()
        click("view_toggle")
        waitForText("Switch to rows")
        compose.onNodeWithTag("contact_grid").assertExists()
        // In the grid, the first toggle belongs to Bob, the favorite sorted first, so clicking it
        // unstars him in the provider.
        compose.onAllNodesWithTag("favorite_toggle").onFirst().performClick()
        waitUntil { runBlocking { phoneStore.getDetails(bob.contactId, bob.lookupKey)!!.favorite } == false }

        click("view_toggle")
        compose.onNodeWithTag("contact_rows").assertExists()
        // With no favorites left, alice leads the rows by name.
        waitUntil { rowNames()[0][1] == "alice app" }
        compose.onAllNodesWithTag("favorite_toggle").onFirst().performClick()
        waitFor(hasContentDescription("Remove from favorites"))
        compose.onAllNodes(hasContentDescription("Remove from favorites")).assertCountEquals(1)
        // alice is App(2), the second app contact added, and now the only favorite.
        assertTrue(runBlocking { app.repository.getDetails(ContactRef.App(2))!!.favorite })
    }

    @Test
    fun aChangeMadeInTheProviderElsewhereShowsInTheList() {
        seedBothStores()
        // A contact written straight to the provider after launch must appear without any action
        // in the app.
        addPhoneContact("Dora Elsewhere", phone = "555 0199")
        waitForText("Dora Elsewhere")
    }

    @Test
    fun withoutAccessTheBannerShowsAndThePhoneChipMessageMovesToApp() {
        addPhoneContact("Bob Phone", phone = "555 0102")
        addAppContact("Carol App")
        launch()
        // No grantContacts call here, so the access banner is shown from the start.
        compose.onNodeWithTag("permission_banner").assertExists()
        waitForText("Allow access")
        click("chip_phone")
        compose.onNodeWithTag("permission_message").assertExists()
        // The phone chip's message offers a shortcut that switches to the App chip.
        clickText("Show App contacts")
        waitFor(hasTestTag("chip_app") and isSelected())
        waitForText("Carol App")

        // Once the prompt has been denied, the All chip offers Open settings instead.
        answerPermissionPrompt(grant = false)
        click("chip_all")
        waitForText("Open settings")
    }

    @Test
    fun grantingAccessAtThePromptLoadsThePhoneContacts() {
        addPhoneContact("Bob Phone", phone = "555 0102")
        launch()
        compose.onNodeWithTag("permission_banner").assertExists()
        answerPermissionPrompt(grant = true)
        waitForText("Bob Phone")
        // After the grant, the banner is gone.
        compose.onAllNodesWithTag("permission_banner").assertCountEquals(0)
    }
}
