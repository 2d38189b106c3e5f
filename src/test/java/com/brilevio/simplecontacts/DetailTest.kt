/*
 * UI tests of the contact detail screen for both stores. They cover fields, reloading after an
 * outside delete, the favourite star, deletion through the confirmation dialog, and the call,
 * email, message and third-party app actions. Each test builds its contacts before launch and
 * opens one from the list by name. It then checks both what the screen shows and what the
 * repository or phone store holds afterwards.
 */
package com.brilevio.simplecontacts

import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.ContactsContract.Data
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.brilevio.simplecontacts.domain.ContactRef
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class DetailTest : AppTest() {
    /**
     * Waits for the name in the list, taps it, then waits for the detail name tag so the screen
     * has loaded.
     */
    private fun open(name: String) {
        waitForText(name)
        clickText(name)
        waitForTag("detail_name")
    }

    @Test
    fun detailShowsEachStoresContactWithItsFields() {
        grantContacts()
        addAppContact("Kim App", phone = "555 0201", email = "kim@example.com", notes = "Plays chess")
        addPhoneContact("Lou Phone", phone = "555 0202", email = "lou@example.com", notes = "Old friend")
        launch()
        open("Kim App")
        waitForText("App contact")
        compose.onNodeWithTag("detail_name").assertTextEquals("Kim App")
        // onFirst is used because a value may appear in more than one node, so only existence is
        // checked.
        listOf("App", "555 0201", "kim@example.com", "Plays chess").forEach { compose.onAllNodes(hasText(it)).onFirst().assertExists() }
        compose.onNode(hasContentDescription("Back")).performClick()
        open("Lou Phone")
        waitForText("Phone contact")
        listOf("Phone", "555 0202", "lou@example.com", "Old friend").forEach { compose.onAllNodes(hasText(it)).onFirst().assertExists() }
    }

    @Test
    fun aContactDeletedElsewhereNoLongerExists() {
        val ref = addAppContact("Max App")
        launch()
        open("Max App")
        // Deletes behind the screen's back, then takes the activity down to STARTED and back to
        // RESUMED. The screen is expected to read the contact again.
        runBlocking { app.repository.delete(ref) }
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("This contact no longer exists.")
    }

    @Test
    fun theDetailStarTogglesEachStore() {
        grantContacts()
        val appRef = addAppContact("Ned App")
        val phoneRef = addPhoneContact("Oda Phone")
        launch()
        open("Ned App")
        click("detail_favorite")
        waitForText("Remove from favorites")
        // Read only after the label changed, so the write has finished.
        assertTrue(runBlocking { app.repository.getDetails(appRef)!!.favorite })
        compose.onNode(hasContentDescription("Back")).performClick()
        open("Oda Phone")
        // Two taps on the phone contact must end where it began, not a favourite.
        click("detail_favorite")
        waitForText("Remove from favorites")
        click("detail_favorite")
        waitForText("Add to favorites")
        assertFalse(runBlocking { app.repository.getDetails(phoneRef)!!.favorite })
    }

    @Test
    fun deleteAfterTheDialogReturnsToTheListWithoutTheContact() {
        grantContacts()
        addAppContact("Pia App")
        val phoneRef = addPhoneContact("Quin Phone")
        launch()
        open("Pia App")
        click("detail_delete")
        waitForText("Delete from Simple Contacts?")
        click("confirm_delete")
        // The add_contact tag shows the list is back.
        waitForTag("add_contact")
        waitUntilGone("Pia App")

        open("Quin Phone")
        click("detail_delete")
        // The dialog title names the store the contact is deleted from.
        waitForText("Delete from the phone?")
        click("confirm_delete")
        waitUntilGone("Quin Phone")
        // Checked in the phone store itself, not just in the list.
        assertFalse(phoneStore.contactExists(phoneRef.contactId))
    }

    @Test
    fun callEmailAndMessageStartTheirIntents() {
        grantContacts()
        addAppContact("Rae App", phone = "555 0210", email = "rae@example.com")
        launch()
        open("Rae App")
        compose.onNode(hasContentDescription("Call")).performClick()
        // The URI is rebuilt from its decoded scheme-specific part, so the space in the number
        // compares as typed.
        nextStartedIntent().let { assertEquals(Intent.ACTION_DIAL to "tel:555 0210", it.action to "tel:" + it.data!!.schemeSpecificPart) }
        click("detail_email")
        nextStartedIntent().let { assertEquals(Intent.ACTION_SENDTO to "mailto:rae@example.com", it.action to "mailto:" + it.data!!.schemeSpecificPart) }
        compose.onNode(hasContentDescription("Message")).performClick()
        nextStartedIntent().let { assertEquals(Intent.ACTION_SENDTO to "smsto:555 0210", it.action to "smsto:" + it.data!!.schemeSpecificPart) }

        // With no app to take them, a toast says so.
        shadowOf(app).checkActivities(true)
        // With activity checking on, starting an intent that nothing resolves fails, and the app
        // shows a toast instead.
        compose.onNode(hasContentDescription("Call")).performClick()
        assertEquals("No dialer app found", ShadowToast.getTextOfLatestToast())
        compose.onNode(hasContentDescription("Message")).performClick()
        assertEquals("No messaging app found", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aMessagingAppWithARowForThePhoneContactGetsAnAction() {
        grantContacts()
        val ref = addPhoneContact("Sol Phone", phone = "555 0220")
        // The raw contact id lets the test attach an extra data row to this phone contact.
        val rawContactId = runBlocking { phoneStore.getDetails(ref.contactId, ref.lookupKey)!!.phoneTarget!!.rawContactId }
        val mimeType = "vnd.android.cursor.item/vnd.com.example.chat.profile"
        val row = app.contentResolver.insert(Data.CONTENT_URI, ContentValues().apply {
            put(Data.RAW_CONTACT_ID, rawContactId)
            put(Data.MIMETYPE, mimeType)
            put(Data.DATA1, "5550220@chat.example.com")
        })!!
        val chat = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.chat"; name = "com.example.chat.Open" }
            nonLocalizedLabel = "Chat"
        }
        // Registers an app that views that row with its MIME type. Its label Chat becomes the
        // action's content description.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(row, mimeType), chat)
        addAppContact("Tia App", phone = "555 0221")
        launch()
        open("Sol Phone")
        compose.onNode(hasContentDescription("Chat")).performClick()
        val opened = nextStartedIntent()
        // The action must view the row with its MIME type and target the chat package.
        assertEquals(listOf(Intent.ACTION_VIEW, row.toString(), mimeType, "com.example.chat"), listOf(opened.action, opened.data.toString(), opened.type, opened.`package`))

        compose.onNode(hasContentDescription("Back")).performClick()
        open("Tia App")
        // Waiting for Call makes sure the detail has loaded before asserting that an App contact
        // has no Chat action.
        waitForText("Call")
        assertNull(compose.onAllNodes(hasContentDescription("Chat")).fetchSemanticsNodes().firstOrNull())
    }
}
