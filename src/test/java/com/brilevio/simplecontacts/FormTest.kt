/*
 * Exercises the add and edit form through the UI, then reads what was stored back from the
 * repository. Each test launches the activity, fills fields by test tag and saves. It waits for
 * the screen the form returns to and checks the ContactDetails that result. The cases cover
 * trimming, validation messages, the permission prompt for saving to the phone, and edits in each
 * store. The helpers wrap the suspending repository read in runBlocking and open the editor from
 * the list through the detail screen.
 */
package com.brilevio.simplecontacts

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.brilevio.simplecontacts.domain.ContactDetails
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class FormTest : AppTest() {
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performTextInput(text)

    /**
     * The !! makes a missing contact fail the test with a NullPointerException rather than return
     * null.
     */
    private fun details(ref: ContactRef): ContactDetails = runBlocking { app.repository.getDetails(ref)!! }

    private fun openEditor(name: String) {
        waitForText(name)
        clickText(name)
        waitForTag("detail_name")
        click("detail_edit")
        waitForText("Edit contact")
    }

    @Test
    fun addedAppContactIsSavedTrimmedAndListed() {
        launch()
        click("add_contact")
        waitForTag("form_name")
        // Leading and trailing spaces go in so that the saved name can be checked as trimmed.
        type("form_name", "  Erin New ")
        type("form_phone", "+1 (555) 0150")
        type("form_email", "erin@example.com")
        type("form_notes", "Met at work")
        click("form_save")
        waitForTag("add_contact")
        waitForText("Erin New")
        // App(1) relies on the first app contact of a fresh test getting id 1.
        val saved = details(ContactRef.App(1))
        // The phone is kept exactly as typed, with its plus sign, brackets and spaces.
        assertEquals(listOf("Erin New", "+1 (555) 0150", "erin@example.com", "Met at work"), listOf(saved.name, saved.phone, saved.email, saved.notes))
        assertEquals(ContactStore.APP, saved.store)
    }

    @Test
    fun invalidFieldsShowTheirMessagesSaveNothingAndCancelDiscards() {
        launch()
        click("add_contact")
        waitForTag("form_name")
        // A letter in the phone and an email without a domain each get their own message, shown
        // alongside the message for the empty name.
        type("form_phone", "12a")
        type("form_email", "not-an-email")
        click("form_save")
        waitForText("Name is required")
        waitForText("Phone may only contain digits, +, spaces, ( and )")
        waitForText("Enter a valid email address")
        type("form_name", "Unsaved")
        // Cancelling after typing a name must discard it, so the list stays empty and so does the
        // repository.
        click("form_cancel")
        waitForText("No contacts yet")
        assertTrue(runBlocking { app.repository.contacts.first() }.isEmpty())
    }

    @Test
    fun onThisPhoneAsksForAccessThenSavesToThePhone() {
        launch()
        // The denial happens before the form opens, so choosing the phone destination later is a
        // second request.
        answerPermissionPrompt(grant = false)
        // After a first denial the system still asks, with a rationale.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true)
        click("add_contact")
        waitForTag("form_name")
        click("destination_phone")
        scenario.recreate() // the device turns while the prompt is open
        answerPermissionPrompt(grant = true)
        // The phone destination must still be selected after the recreation and the grant.
        waitFor(hasTestTag("destination_phone") and isSelected())
        waitForText("Saved to this phone's address book.")
        type("form_name", "Fay Phone")
        type("form_phone", "555 0180")
        click("form_save")
        waitForTag("add_contact")
        waitForText("Fay Phone")
        // The new contact is found by name because the provider chooses its id and lookup key.
        val (id, lookupKey) = phoneStore.findContactByName("Fay Phone")!!
        assertEquals("555 0180", details(ContactRef.Phone(id, lookupKey)).phone)
    }

    @Test
    fun editingAnAppContactKeepsItsStoreAndSavesTheChange() {
        val ref = addAppContact("Gus App", phone = "555 0160")
        launch()
        openEditor("Gus App")
        waitForText("Stored in")
        // An app contact cannot be moved while editing, so the phone destination choice is absent.
        compose.onAllNodesWithTag("destination_phone").assertCountEquals(0)
        compose.onNodeWithTag("form_phone").performTextReplacement("555 0161")
        click("form_save")
        waitForTag("detail_name")
        waitForText("555 0161")
        assertEquals("555 0161", details(ref).phone)
        assertEquals(ContactStore.APP, details(ref).store)
    }

    @Test
    fun editingAPhoneContactUpdatesDeletesAndInsertsItsRows() {
        grantContacts()
        val ref = addPhoneContact("Hal Phone", phone = "555 0170", email = "hal@example.com")
        launch()
        openEditor("Hal Phone")
        // Clearing the phone, changing the email and adding a note covers a data row being
        // deleted, one being updated and one being inserted.
        compose.onNodeWithTag("form_phone").performTextReplacement("")
        compose.onNodeWithTag("form_email").performTextReplacement("hal@example.org")
        type("form_notes", "Neighbour")
        click("form_save")
        waitForTag("detail_name")
        waitForText("hal@example.org")
        val saved = details(ref)
        // A cleared phone reads back as null, not as an empty string.
        assertEquals(listOf(null, "hal@example.org", "Neighbour"), listOf(saved.phone, saved.email, saved.notes))
        assertEquals(ContactStore.PHONE, saved.store)
        // The newly inserted note row must appear in the edit target, so that a later edit updates
        // it instead of adding another one.
        assertNotNull(saved.phoneTarget?.noteId)
    }
}
