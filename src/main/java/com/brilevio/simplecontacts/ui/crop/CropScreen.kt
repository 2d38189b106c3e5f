/*
 * Shows a picked image under a fixed square frame, lets the user pan and pinch-zoom it, and on
 * Save cuts the pixels under the frame into a JPEG file. View size, zoom and offset are Compose
 * state shared by the gesture handler, the drawing and the save action. The helpers at the end
 * turn that state into frame size, image scale, pan limits and the source rectangle. offset is the
 * image center's shift from the view center, in view pixels. Leaving and saving both delete the
 * source when it is one of the app's own capture files.
 */
package com.brilevio.simplecontacts.ui.crop

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brilevio.simplecontacts.ui.form.PhotoFiles
import java.io.File
import kotlin.math.min
import kotlin.math.roundToInt

/** Lets the user move and zoom the image under a square frame; Save writes that square as a JPEG. */
@Composable
fun CropScreen(sourceUri: Uri?, onBack: () -> Unit, onSave: (File) -> Unit) {
    val context = LocalContext.current
    // Decoded once per source. An unreadable or null source leaves bitmap null, which disables
    // Save and shows a message instead of the canvas.
    val bitmap = remember(sourceUri) {
        sourceUri?.let { uri ->
            runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
        }
    }
    // Zero until the first layout; frameSide raises it to 1, so the scale never divides by zero.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    var zoom by remember { mutableFloatStateOf(1f) }
    var offset by remember { mutableStateOf(Offset.Zero) }
    // A capture file of the app's own is dropped once it is used or left.
    val leave = {
        PhotoFiles.deleteOwnedUri(context, sourceUri)
        onBack()
    }
    // System back takes the same path as the toolbar arrow, so the capture file is dropped either
    // way.
    BackHandler(onBack = leave)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Crop photo") },
                navigationIcon = {
                    IconButton(onClick = leave) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    TextButton(
                        onClick = {
                            val source = bitmap ?: return@TextButton
                            val square = cropSquare(source, viewSize, zoom, offset)
                            val side = square.width.roundToInt().coerceIn(1, min(source.width, source.height))
                            val left = square.left.roundToInt().coerceIn(0, source.width - side)
                            val top = square.top.roundToInt().coerceIn(0, source.height - side)
                            val file = PhotoFiles.newCropFile(context)
                            file.outputStream().use {
                                // side, left and top were clamped just above, so the cut stays
                                // inside the source even after rounding. The square is compressed
                                // as JPEG at quality 90.
                                Bitmap.createBitmap(source, left, top, side, side).compress(Bitmap.CompressFormat.JPEG, 90, it)
                            }
                            PhotoFiles.deleteOwnedUri(context, sourceUri)
                            onSave(file)
                        },
                        enabled = bitmap != null,
                        modifier = Modifier.testTag("crop_save"),
                    ) { Text("Save") }
                },
            )
        },
    ) { innerPadding ->
        val area = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(Color.Black)
        if (bitmap == null) {
            Box(area, contentAlignment = Alignment.Center) { Text("This image could not be opened.", color = Color.White) }
        } else {
            // Converted once per bitmap, not on every draw.
            val image = remember(bitmap) { bitmap.asImageBitmap() }
            Canvas(
                area
                    .onSizeChanged { viewSize = it }
                    .pointerInput(bitmap) {
                        // Zoom stays between 1 and 5 about the view center. The offset is clamped
                        // with the new zoom, so zooming out cannot pull an image edge inside the
                        // frame.
                        detectTransformGestures { _, pan, gestureZoom, _ ->
                            zoom = (zoom * gestureZoom).coerceIn(1f, 5f)
                            offset = clampOffset(bitmap, viewSize, zoom, offset + pan)
                        }
                    }
                    .testTag("crop_area"),
            ) {
                val frame = frameSide(viewSize)
                val scale = imageScale(bitmap, frame, zoom)
                val width = bitmap.width * scale
                val height = bitmap.height * scale
                // The image is centered in the view and then shifted by offset.
                val topLeft = center + offset - Offset(width / 2, height / 2)
                drawImage(
                    image,
                    dstOffset = IntOffset(topLeft.x.roundToInt(), topLeft.y.roundToInt()),
                    dstSize = IntSize(width.roundToInt(), height.roundToInt()),
                )
                // The frame outline is drawn on top, centered, with a 2 dp stroke.
                drawRect(
                    Color.White,
                    topLeft = center - Offset(frame / 2, frame / 2),
                    size = Size(frame, frame),
                    style = Stroke(2.dp.toPx()),
                )
            }
        }
    }
}

/** The frame is a square of 80% of the shorter side of the view. */
private fun frameSide(view: IntSize): Float = min(view.width, view.height).coerceAtLeast(1) * 0.8f

/** At zoom 1 the image's shorter side just fills the frame. */
private fun imageScale(bitmap: Bitmap, frame: Float, zoom: Float): Float =
    frame / min(bitmap.width, bitmap.height) * zoom

/** Keeps the frame inside the image. */
private fun clampOffset(bitmap: Bitmap, view: IntSize, zoom: Float, offset: Offset): Offset {
    val frame = frameSide(view)
    val scale = imageScale(bitmap, frame, zoom)
    // Half of how far the scaled image overhangs the frame. For a 1000x1500 view the frame is 800;
    // a 2000x1000 bitmap at zoom 1 scales by 0.8 to 1600x800, so maxX is 400 and maxY is 0, and
    // only horizontal panning is possible.
    val maxX = (bitmap.width * scale - frame) / 2
    val maxY = (bitmap.height * scale - frame) / 2
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** The part of the bitmap, in its pixels, that lies under the frame. */
private fun cropSquare(bitmap: Bitmap, view: IntSize, zoom: Float, offset: Offset): Rect {
    val frame = frameSide(view)
    val scale = imageScale(bitmap, frame, zoom)
    // The frame's left edge measured from the image's left edge in view pixels, divided by scale
    // to get bitmap pixels. Continuing the example with offset zero: (800 - 400 - 0) / 0.8 gives
    // 500, top gives 0, and the side is 800 / 0.8 = 1000, the centered 1000x1000 square.
    val left = (bitmap.width * scale / 2 - frame / 2 - offset.x) / scale
    val top = (bitmap.height * scale / 2 - frame / 2 - offset.y) / scale
    return Rect(left, top, left + frame / scale, top + frame / scale)
}
