/*
 * Turns contact drafts into vCard 3.0 text and back, covering name, phone, email and notes only.
 * write emits one card per draft with CRLF line ends and escaped values. parse unfolds
 * continuation lines, keeps the first value of each property within a card, and builds a draft
 * when a card ends with a usable name.
 */
package com.brilevio.simplecontacts.data

import com.brilevio.simplecontacts.domain.ContactDraft

/** The little of vCard 3.0 that export and import need: name, phone, email and notes. */
object VCard {
    /**
     * The name goes into FN and into N's given-name slot; empty phone, email and notes lines are
     * left out. For example, "Ann, Lee" is written as FN:Ann\, Lee.
     */
    fun write(contacts: List<ContactDraft>): String = buildString {
        contacts.forEach { contact ->
            append("BEGIN:VCARD\r\nVERSION:3.0\r\n")
            append("FN:${escape(contact.name)}\r\n")
            append("N:;${escape(contact.name)};;;\r\n")
            if (contact.phone.isNotEmpty()) append("TEL:${escape(contact.phone)}\r\n")
            if (contact.email.isNotEmpty()) append("EMAIL:${escape(contact.email)}\r\n")
            if (contact.notes.isNotEmpty()) append("NOTE:${escape(contact.notes)}\r\n")
            append("END:VCARD\r\n")
        }
    }

    /** Reads every card; the first value of each property counts, and a card with no name is skipped. */
    fun parse(text: String): List<ContactDraft> {
        // A line that starts with a space or a tab continues the one before it.
        val lines = text.replace(Regex("\r\n|\r"), "\n").replace(Regex("\n[ \t]"), "").split("\n")
        val drafts = mutableListOf<ContactDraft>()
        // Null outside a card, so properties before the first BEGIN or after an END are ignored.
        var card: MutableMap<String, String>? = null
        for (line in lines) {
            val colon = line.indexOf(':')
            // Lines without a colon, such as blank ones, carry no property.
            if (colon < 0) continue
            // "item1.TEL;TYPE=CELL" names the property TEL.
            val property = line.substring(0, colon).substringBefore(';').substringAfterLast('.').uppercase()
            // The value keeps any colons after the first one, so "NOTE:a:b" gives "a:b".
            val value = line.substring(colon + 1)
            when (property) {
                "BEGIN" -> card = mutableMapOf()
                "END" -> card?.let { properties ->
                    val name = properties["FN"]?.let(::unescape)?.trim().orEmpty()
                        .ifEmpty { properties["N"]?.let(::nameFromN).orEmpty() }
                    // FN wins; a blank FN falls back to the N parts, and with neither the card is
                    // dropped.
                    if (name.isNotEmpty()) {
                        drafts += ContactDraft(
                            name = name,
                            phone = properties["TEL"]?.let(::unescape).orEmpty(),
                            email = properties["EMAIL"]?.let(::unescape).orEmpty(),
                            notes = properties["NOTE"]?.let(::unescape).orEmpty(),
                        )
                    }
                    // Lines are ignored from here until the next BEGIN.
                    card = null
                }
                else -> card?.putIfAbsent(property, value)
            }
        }
        return drafts
    }

    /** N is family;given;additional;prefix;suffix. */
    private fun nameFromN(value: String): String {
        // Splits only on semicolons not preceded by a backslash, so an escaped semicolon stays
        // inside its part.
        val parts = value.split(Regex("(?<!\\\\);")).map { unescape(it).trim() }
        // Reorders the parts as prefix, given, additional, family, suffix: "Lee;Ann;;Dr.;" gives
        // "Dr. Ann Lee".
        return listOfNotNull(parts.getOrNull(3), parts.getOrNull(1), parts.getOrNull(2), parts.getOrNull(0), parts.getOrNull(4))
            .filter { it.isNotEmpty() }
            .joinToString(" ")
    }

    /**
     * The backslash is escaped first, so the backslashes added before commas and semicolons are
     * not doubled.
     */
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n")

    /**
     * Every backslash pair keeps its second character, except \n or \N, which become a newline.
     */
    private fun unescape(value: String): String =
        Regex("\\\\(.)").replace(value) { if (it.groupValues[1] in listOf("n", "N")) "\n" else it.groupValues[1] }
}
