/*
 * Checks each expected label through the unmerged tree, so a text held inside a merged node or
 * repeated in several nodes still counts. The screen's text is gathered depth first, each node
 * before its children. The screenshot is drawn from the activity's decor view on the activity's
 * own thread.
 */
package com.brilevio.simplecontacts

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: the launcher opens MainActivity, the user grants contacts access at the first
 * prompt, and the Contacts screen shows. Prints the screen's text and saves target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startOpensTheContactsScreen() {
        launch()
        answerPermissionPrompt(grant = true)

        // onFirst lets a label that appears in more than one node pass instead of failing as
        // ambiguous.
        listOf("Contacts", "All", "App", "Phone", "Recent", "Favorites", "Add", "No contacts yet").forEach {
            compose.onAllNodesWithText(it, useUnmergedTree = true).onFirst().assertExists()
        }
        compose.onNodeWithTag("search_field").assertExists()

        val texts = mutableListOf<String>()
        // Each node's texts come before those of its children, so the printed order follows the
        // tree.
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen: " + texts.joinToString(" | "))

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The decor view must already have a size, because createBitmap throws when the width
            // or height is zero.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the test's working directory, so a target folder
            // must exist there or the stream cannot be opened.
            File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
