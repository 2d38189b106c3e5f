/*
 * Draws a contact photo clipped to the given size and shape, or the name's initials on the theme's
 * secondary container colour when there is no photo. Decoding sits in remember keyed on the photo
 * source, so it runs again only when that source changes, not on every recomposition.
 */
package com.brilevio.simplecontacts.ui.components

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.brilevio.simplecontacts.domain.PhotoSource
import com.brilevio.simplecontacts.domain.initialsFor

/** The colour of a set star. */
val favoriteGold = Color(0xFFF4B400)

/** The contact's photo, or its initials when it has none or the photo can't be read. */
@Composable
fun ContactAvatar(
    photo: PhotoSource?,
    name: String,
    size: Dp,
    shape: Shape = CircleShape,
    contentDescription: String? = null,
) {
    val context = LocalContext.current
    val bitmap = remember(photo) {
        // Any exception, such as a missing file, is caught and becomes null. A null provider
        // stream or an undecodable image also gives null, and the initials are shown instead.
        runCatching {
            when (photo) {
                is PhotoSource.LocalFile -> photo.file.inputStream().use(BitmapFactory::decodeStream)
                is PhotoSource.ProviderUri -> context.contentResolver.openInputStream(photo.uri)?.use(BitmapFactory::decodeStream)
                null -> null
            }
        }.getOrNull()?.asImageBitmap()
    }
    // Both branches use the same modifier, so the photo and the initials share size and shape.
    val modifier = Modifier.size(size).clip(shape)
    if (bitmap != null) {
        Image(bitmap, contentDescription, modifier, contentScale = ContentScale.Crop)
    } else {
        // The description is added as semantics only when one is given, because the Box has none
        // of its own.
        Box(
            modifier
                .background(MaterialTheme.colorScheme.secondaryContainer)
                .then(if (contentDescription != null) Modifier.semantics { this.contentDescription = contentDescription } else Modifier),
            contentAlignment = Alignment.Center,
        ) {
            // The text is 40% of the avatar size: 40 dp gives 16 sp.
            Text(
                initialsFor(name),
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                fontSize = (size.value * 0.4f).sp,
            )
        }
    }
}
