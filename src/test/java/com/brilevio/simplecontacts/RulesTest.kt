/*
 * Calls the domain functions directly, with no activity or provider, and compares whole results,
 * so order is checked along with content. The summary helper builds a ContactSummary whose ref
 * matches its store: either App(id), or Phone(id) with the lookup key k followed by the id. Every
 * other optional field is null or false unless given.
 */
package com.brilevio.simplecontacts

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Note
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.brilevio.simplecontacts.data.phone.PhoneContactOperations
import com.brilevio.simplecontacts.data.phone.PhoneContactOperations.Step
import com.brilevio.simplecontacts.domain.ContactChip
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.ContactStore
import com.brilevio.simplecontacts.domain.ContactSummary
import com.brilevio.simplecontacts.domain.DraftValidation
import com.brilevio.simplecontacts.domain.PhoneEditTarget
import com.brilevio.simplecontacts.domain.filterContacts
import com.brilevio.simplecontacts.domain.filterFavoriteContacts
import com.brilevio.simplecontacts.domain.initialsFor
import com.brilevio.simplecontacts.domain.validateDraft
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plain rules the jobs rest on: validation, ordering, initials and the phone batch. */
class RulesTest {
    @Test
    fun validationWantsADigitInAPhoneAndTrimsBeforeChecking() {
        // A name of only spaces counts as missing. A phone of only plus, space and brackets has no
        // digit. An empty email gives no message.
        assertEquals(DraftValidation("Name is required", "Phone needs at least one digit", null), validateDraft("  ", "+ ()", ""))
        // Spaces around every field are trimmed before checking, so this draft is valid.
        assertTrue(validateDraft(" A ", " +1 (555) 0100 ", " a@b.io ").isValid)
    }

    private fun summary(id: Long, name: String, store: ContactStore = ContactStore.APP, phone: String? = null, favorite: Boolean = false) =
        ContactSummary(
            if (store == ContactStore.APP) ContactRef.App(id) else ContactRef.Phone(id, "k$id"),
            store, name, phone, null, null, favorite,
        )

    @Test
    fun contactsSortFavoritesFirstThenByNameIgnoringCaseThenPhoneAndFilterByChip() {
        val zed = summary(1, "zed", favorite = true)
        val bob2 = summary(2, "Bob", phone = "2")
        val bob1 = summary(3, "bob", ContactStore.PHONE, phone = "1")
        val amy = summary(4, "Amy", ContactStore.PHONE)
        val all = listOf(bob2, amy, zed, bob1)
        // zed leads as the only favorite, then Amy; the two Bobs tie when case is ignored and fall
        // back to phone order, 1 before 2.
        assertEquals(listOf(zed, amy, bob1, bob2), filterContacts(all, ContactChip.ALL, ""))
        // A query that is blank after trimming matches everything, and the APP chip keeps only the
        // app-store summaries.
        assertEquals(listOf(zed, bob2), filterContacts(all, ContactChip.APP, " "))
        // The query is trimmed and matched without case, and Amy does not contain bo, so only bob1
        // is left on the PHONE chip.
        assertEquals(listOf(bob1), filterContacts(all, ContactChip.PHONE, " BO "))
        // Only zed is starred.
        assertEquals(listOf(zed), filterFavoriteContacts(all, ""))
    }

    @Test
    fun initialsTakeTheFirstTwoWords() {
        // Leading and doubled spaces are skipped; the first letters of the first two words are
        // upper-cased, and lee is dropped.
        assertEquals("MA", initialsFor(" mary  ann lee"))
        assertEquals("C", initialsFor("cher"))
        // A name with no words gives a question mark.
        assertEquals("?", initialsFor("   "))
    }

    @Test
    fun insertMakesTheRawContactFirstThenARowForEachValue() {
        // The null phone and email produce no steps; the name and note rows follow the raw contact
        // and carry a null raw contact id.
        assertEquals(
            listOf(
                Step.InsertRawContact,
                Step.InsertData(null, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Ann"),
                Step.InsertData(null, Note.CONTENT_ITEM_TYPE, Note.NOTE, "hi"),
            ),
            PhoneContactOperations.insert("Ann", null, null, "hi").steps,
        )
    }

    @Test
    fun updateChangesFilledRowsDeletesClearedOnesAndInsertsNewOnes() {
        val target = PhoneEditTarget(nameId = 10, phoneId = 11, emailId = null, noteId = 13, rawContactId = 7, photoRawId = null)
        // Steps come in name, phone, email, note order. A filled value with a row updates that
        // row, a null value with a row deletes it, and a filled value without a row inserts one on
        // raw contact 7.
        assertEquals(
            listOf(
                Step.UpdateData(10, StructuredName.DISPLAY_NAME, "Ann B"),
                Step.DeleteData(11),
                Step.InsertData(7, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "a@b.io"),
                Step.DeleteData(13),
            ),
            PhoneContactOperations.update(target, "Ann B", null, "a@b.io", null).steps,
        )
        // With no phone or note rows and only a name given, the name update is the single step.
        assertTrue(PhoneContactOperations.update(target.copy(phoneId = null, noteId = null), "Ann", null, null, null).steps.size == 1)
        // Nothing to update, delete or insert gives an empty list.
        assertTrue(PhoneContactOperations.update(target.copy(nameId = null, phoneId = null, noteId = null), null, null, null, null).steps.isEmpty())
        // With no edit target, no steps are built even when values are given.
        assertTrue(PhoneContactOperations.update(null, "Ann", "1", null, null).steps.isEmpty())
        // With the phone row missing, the second step is an insert of the phone mime type.
        assertEquals(Phone.CONTENT_ITEM_TYPE, (PhoneContactOperations.update(target.copy(phoneId = null), "Ann", "1", null, "n").steps[1] as Step.InsertData).mimeType)
    }
}
