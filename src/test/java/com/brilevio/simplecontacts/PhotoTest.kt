/*
 * Tests choosing, taking, cropping, storing and removing contact photos. Before each test, a
 * 400x200 PNG that is red on the left half and blue on the right is written to the cache. Its uri
 * is set on TestHooks.pickedPhotoUri, and the gallery choice hands that picture to the crop
 * screen. Crops are expected as crop_*.jpg files in cache/images. An app contact's saved photo
 * must end up under filesDir and disappear on removal, and a phone contact's photo goes to its raw
 * contact's display photo in the provider. Native graphics mode is on so that bitmaps hold real
 * pixels.
 */
package com.brilevio.simplecontacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.PhotoSource
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoTest : AppTest() {
    /** A 400x200 picture, red on the left half and blue on the right. */
    @Before
    fun pickAPicture() {
        val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888)
        // The colour split at x = 200 is what lets the crop's position be read from a single pixel
        // later.
        for (x in 0 until 400) for (y in 0 until 200) bitmap.setPixel(x, y, if (x < 200) Color.RED else Color.BLUE)
        val file = File(app.cacheDir, "picked.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        TestHooks.pickedPhotoUri = Uri.fromFile(file)
    }

    /**
     * Expects the form to be open already; it ends back on the form once the crop is saved.
     */
    private fun chooseFromGalleryAndCrop() {
        click("form_photo")
        click("photo_gallery")
        waitForTag("crop_area")
        click("crop_save")
        waitForText("Contact photo")
    }

    private fun removePhotoAndSave() {
        click("detail_edit")
        waitForText("Contact photo")
        click("form_photo")
        click("photo_remove")
        waitForText("No photo")
        click("form_save")
    }

    @Test
    fun backLeavesTheCropScreenWithoutAPhotoAndSaveWritesTheSquareUnderTheFrame() {
        launch()
        click("add_contact")
        waitForTag("form_name")
        click("form_photo")
        click("photo_gallery")
        waitForTag("crop_area")
        // Leaving the crop screen with Back must keep the form without a photo and must write no
        // file.
        compose.onNode(hasContentDescription("Back")).performClick()
        waitForText("No photo")
        val images = File(app.cacheDir, "images")
        // listFiles gives null when the folder does not exist, so both null and empty count as no
        // file.
        assertTrue(images.listFiles().isNullOrEmpty())

        click("form_photo")
        click("photo_gallery")
        waitForTag("crop_area")
        compose.onNodeWithTag("crop_area").performTouchInput { swipeRight() }
        click("crop_save")
        waitForText("Contact photo")
        val cropped = images.listFiles()!!.single()
        assertTrue(cropped.name.startsWith("crop_") && cropped.name.endsWith(".jpg"))
        val square = BitmapFactory.decodeFile(cropped.path)
        // The square frame is as tall as the picture, so the crop of the 400x200 picture is 200 by
        // 200.
        assertEquals(listOf(200, 200), listOf(square.width, square.height))
        // Moved right as far as it goes, the frame holds the red left half.
        val pixel = square.getPixel(190, 100)
        // Pixel (190, 100) lies near the right edge of the crop, so red there means none of the
        // blue half was taken; the thresholds leave room for JPEG loss.
        assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) < 60)
    }

    @Test
    fun takePhotoHandsTheCameraFileToTheCropScreenWhichDropsItAfterSaving() {
        val packageManager = shadowOf(app.packageManager)
        // Declaring a camera feature and an activity for the capture intent makes the take photo
        // choice resolvable.
        packageManager.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        packageManager.addResolveInfoForIntent(
            Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.camera"; name = "Camera" } },
        )
        grantContacts()
        launch()
        click("add_contact")
        waitForTag("form_name")
        click("form_photo")
        click("photo_take")
        scenario.recreate() // the device turns while the camera is open
        compose.waitForIdle()
        // The camera writes its picture through the app's FileProvider uri.
        lateinit var output: Uri
        // The output uri is read from the capture request the recreated activity has pending, as a
        // camera app would receive it.
        scenario.onActivity { output = shadowOf(it).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!! }
        // The test picture is written to that uri before the empty result intent is returned.
        app.contentResolver.openOutputStream(output)!!.use { it.write(File(app.cacheDir, "picked.png").readBytes()) }
        answerStartedActivity(Intent())
        waitForTag("crop_area")
        click("crop_save")
        waitForText("Contact photo")
        // Exactly one file, the crop, is left in cache/images after saving.
        assertTrue(File(app.cacheDir, "images").list()!!.single().startsWith("crop_"))
    }

    @Test
    fun anAppContactKeepsItsCroppedPhotoUntilRemoved() {
        launch()
        click("add_contact")
        waitForTag("form_name")
        compose.onNodeWithTag("form_name").performTextInput("Ivy Photo")
        chooseFromGalleryAndCrop()
        click("form_save")
        waitForTag("add_contact")
        // The photo can be attached after the form has closed, so the test polls until it is set.
        waitUntil { runBlocking { app.repository.getDetails(ContactRef.App(1))?.photo } != null }
        val photo = runBlocking { app.repository.getDetails(ContactRef.App(1))!!.photo } as PhotoSource.LocalFile
        // The saved photo must be a file under filesDir, not the crop left in the cache.
        assertTrue(photo.file.exists() && photo.file.startsWith(app.filesDir))

        clickText("Ivy Photo")
        waitForTag("detail_name")
        removePhotoAndSave()
        waitForTag("detail_name")
        // Removal can also finish after the screen returns, so the test polls until the file is
        // gone.
        waitUntil { !photo.file.exists() }
        assertNull(runBlocking { app.repository.getDetails(ContactRef.App(1))!!.photo })
    }

    @Test
    fun aPhoneContactsPhotoIsItsRawContactsDisplayPhoto() {
        grantContacts()
        val ref = addPhoneContact("Jo Phone", phone = "555 0190")
        launch()
        waitForText("Jo Phone")
        clickText("Jo Phone")
        waitForTag("detail_name")
        click("detail_edit")
        waitForText("No photo")
        chooseFromGalleryAndCrop()
        click("form_save")
        waitForTag("detail_name")
        val target = runBlocking { phoneStore.getDetails(ref.contactId, ref.lookupKey)!!.phoneTarget!! }
        // Bytes readable from the raw contact's display photo show that the crop reached the
        // provider.
        assertNotNull(phoneStore.readPhotoBytes(target.rawContactId))
        // photoRawId names the raw contact that holds the Photo row, here the contact's only one.
        assertEquals(target.rawContactId, target.photoRawId)

        removePhotoAndSave()
        waitForTag("detail_name")
        // Removing the photo must clear the display photo in the provider as well as the detail's
        // photo.
        waitUntil { phoneStore.readPhotoBytes(target.rawContactId) == null }
        assertNull(runBlocking { phoneStore.getDetails(ref.contactId, ref.lookupKey)!!.photo })
    }
}
