/*
 * Drives the export and import menu actions from the UI and also checks the vCard reader directly.
 * The export test seeds one contact in each store and answers the file chooser with a cache file.
 * It then checks the written text line by line and checks that VCard.parse turns it back into the
 * same two drafts. The import test feeds a file that mixes a 3.0 card and a 2.1 card, then checks
 * the list and the repository count.
 */
package com.brilevio.simplecontacts

import android.content.Intent
import android.net.Uri
import com.brilevio.simplecontacts.data.VCard
import com.brilevio.simplecontacts.domain.ContactDraft
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportImportTest : AppTest() {
    @Test
    fun exportWritesEveryContactOfBothStoresAsVCards() {
        grantContacts()
        addAppContact("Uma App", phone = "555 0301", notes = "Line one\nline two; more")
        addPhoneContact("Vic Phone", email = "vic@example.com", notes = "From the phone")
        launch()
        waitForText("Vic Phone")
        click("more_menu")
        click("export_contacts")
        val file = File(app.cacheDir, "export.vcf")
        answerStartedActivity(Intent().setData(Uri.fromFile(file)))
        waitForText("Exported 2 contacts")
        val text = file.readText()
        // Counting the header pair, CRLF endings included, proves there are exactly two cards and
        // that each is version 3.0.
        assertEquals(2, Regex("BEGIN:VCARD\r\nVERSION:3.0\r\n").findAll(text).count())
        // The note's newline and semicolon must come out as backslash-n and backslash-semicolon,
        // and every property line must end in CRLF.
        listOf("FN:Uma App", "TEL:555 0301", "NOTE:Line one\\nline two\\; more", "FN:Vic Phone", "EMAIL:vic@example.com", "NOTE:From the phone")
            .forEach { assertTrue(it, text.contains("$it\r\n")) }
        assertEquals(
            listOf(ContactDraft("Uma App", "555 0301", "", "Line one\nline two; more"), ContactDraft("Vic Phone", "", "vic@example.com", "From the phone")),
            VCard.parse(text),
        )
    }

    @Test
    fun importAddsEachCardAsAnAppContact() {
        val file = File(app.cacheDir, "import.vcf")
        // Bare LF line ends, a TEL with a TYPE parameter and a 2.1 card that has only N show the
        // reader accepting looser input than the writer produces.
        file.writeText("BEGIN:VCARD\nVERSION:3.0\nFN:Wes Import\nTEL;TYPE=CELL:555 0310\nEND:VCARD\n" +
            "BEGIN:VCARD\nVERSION:2.1\nN:Import;Xia;;;\nEMAIL:xia@example.com\nEND:VCARD\n")
        launch()
        click("more_menu")
        click("import_contacts")
        answerStartedActivity(Intent().setData(Uri.fromFile(file)))
        waitForText("Imported 2 contacts")
        waitForText("Wes Import")
        // N is family;given, so N:Import;Xia is listed as Xia Import.
        waitForText("Xia Import")
        assertEquals(2, runBlocking { app.repository.contacts.first() }.size)
    }

    @Test
    fun theReaderUnfoldsLinesTakesNFromPartsAndSkipsCardsWithoutAName() {
        // Folded lines lose the CRLF and one leading space or tab: FN:Yara Long, then a line with
        // two spaces before Name, becomes Yara Long Name, and 555 plus a tab line with 0320
        // becomes 5550320. The item1. group prefix is dropped and backslash-comma unescapes to a
        // comma.
        val text = "BEGIN:VCARD\r\nFN:Yara Long\r\n  Name\r\nitem1.TEL:555\r\n\t0320\r\nNOTE:a\\,b\\nc\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nTEL:555 0321\r\nEND:VCARD\r\n" +
            "BEGIN:VCARD\r\nFN:\r\nN:Zed;Zoe;Q;Dr.;\r\nEND:VCARD\r\n"
        // The middle card has no FN or N, so it is skipped. The last card's empty FN falls back to
        // N Zed;Zoe;Q;Dr., which is put together as prefix, given, middle, family: Dr. Zoe Q Zed.
        assertEquals(
            listOf(ContactDraft("Yara Long Name", "5550320", "", "a,b\nc"), ContactDraft("Dr. Zoe Q Zed", "", "", "")),
            VCard.parse(text),
        )
    }
}
