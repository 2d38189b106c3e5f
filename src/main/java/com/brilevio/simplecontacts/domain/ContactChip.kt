package com.brilevio.simplecontacts.domain

/** Tab filter over the store: All / App / Phone chips. */
enum class ContactChip(val label: String) { ALL("All"), APP("App"), PHONE("Phone") }
