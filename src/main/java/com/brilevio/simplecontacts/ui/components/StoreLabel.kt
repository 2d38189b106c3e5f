/*
 * Draws a ContactStore's label as a small pill-shaped chip: a Surface tinted with the theme's
 * primary container colors wraps one Text in the labelSmall style.
 */
package com.brilevio.simplecontacts.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilevio.simplecontacts.domain.ContactStore

@Composable
fun StoreLabel(store: ContactStore, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent corners, so the ends are fully round; the caller's
    // modifier applies to the chip, not the text.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
    ) {
        Text(
            text = store.label,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 1.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
