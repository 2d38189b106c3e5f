package com.brilevio.simplecontacts.domain

private fun matches(contact: ContactSummary, query: String): Boolean {
    // An empty query matches every contact, including ones with null phone and email.
    if (query.isEmpty()) return true
    return contact.name.contains(query, ignoreCase = true) ||
        (contact.phone?.contains(query, ignoreCase = true) == true) ||
        (contact.email?.contains(query, ignoreCase = true) == true)
}

/**
 * Pure filtering/ordering.
 * Trim query once; case-insensitive match on name, phone, and email.
 * Sort by lowercased display name, then phone, then stable identity.
 * Optional favorites-first ordering groups favorites ahead of non-favorites.
 */
fun filterContacts(
    contacts: List<ContactSummary>,
    chip: ContactChip,
    query: String,
    favoritesFirst: Boolean = true,
): List<ContactSummary> {
    val q = query.trim()
    val byChip = contacts.asSequence().filter { contact ->
        when (chip) {
            ContactChip.ALL -> true
            ContactChip.APP -> contact.store == ContactStore.APP
            ContactChip.PHONE -> contact.store == ContactStore.PHONE
        }
    }
    val byQuery = byChip.filter { matches(it, q) }
    val sorted = byQuery.sortedWith(if (favoritesFirst) FavoritesFirstByName else ByName)
    return sorted.toList()
}

/** Recents keep their given order; filter only. */
fun filterRecentContacts(contacts: List<ContactSummary>, query: String): List<ContactSummary> {
    val q = query.trim()
    return contacts.filter { matches(it, q) }
}

/** Favorites query filter, ordered by name ascending. */
fun filterFavoriteContacts(contacts: List<ContactSummary>, query: String): List<ContactSummary> {
    val q = query.trim()
    return contacts.asSequence()
        .filter { it.favorite && matches(it, q) }
        .sortedWith(ByName)
        .toList()
}

/**
 * Lowercasing sorts "alice" and "Alice" together; ties fall to phone, with null treated as empty.
 */
private val nameOrder: Comparator<ContactSummary> = compareBy { it.name.lowercase() }

private val nameAndPhoneOrder: Comparator<ContactSummary> =
    nameOrder.thenBy { it.phone.orEmpty() }

/**
 * stableKey makes the order total, so contacts with equal name and phone still sort
 * deterministically.
 */
private val ByName: Comparator<ContactSummary> =
    nameAndPhoneOrder.thenBy { it.ref.stableKey }

/**
 * Descending on Boolean puts true first: favorites, then everyone else, each group ordered by
 * name.
 */
private val FavoritesFirstByName: Comparator<ContactSummary> =
    compareByDescending<ContactSummary> { it.favorite }.then(ByName)

/**
 * Two-letter initials from the name's words: first character of the first two words, uppercased.
 * One word uses its first character; blank input yields "?".
 */
fun initialsFor(name: String): String {
    // For blank input, split returns one empty string, which the filter removes.
    val words = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty()) return "?"
    if (words.size == 1) return words.first().take(1).uppercase()
    // Only the first two words count: "mary ann lee" gives "MA".
    val initials = words.first().take(1) + words[1].take(1)
    return initials.uppercase()
}
