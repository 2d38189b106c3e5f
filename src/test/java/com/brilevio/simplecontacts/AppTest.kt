/*
 * Base class for Robolectric UI tests of the whole app. Each test registers ContactsProviderStub,
 * sets up permissions and data through the repository or the phone store, and calls launch. It
 * then drives the UI with the wait and click helpers. launch must come before any helper that uses
 * scenario. The After step resets TestHooks so one test's forced denial or picked photo does not
 * reach the next.
 */
package com.brilevio.simplecontacts

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilevio.simplecontacts.data.phone.PhoneContactStore
import com.brilevio.simplecontacts.domain.ContactDraft
import com.brilevio.simplecontacts.domain.ContactRef
import com.brilevio.simplecontacts.domain.PhotoChange
import com.brilevio.simplecontacts.stubs.ContactsProviderStub
import com.brilevio.simplecontacts.ui.permission.ContactsPermissions
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Starts the app as the launcher does, on a device that has the stand-in contacts provider. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    val app: SimpleContactsApplication get() = ApplicationProvider.getApplicationContext()
    /**
     * Lazy, so the store is built from the application only when a test first needs it.
     */
    val phoneStore by lazy { PhoneContactStore(app) }
    lateinit var scenario: ActivityScenario<MainActivity>

    @Before
    fun installContactsProvider() {
        ContactsProviderStub.register()
    }

    @After
    fun resetHooks() {
        TestHooks.pickedPhotoUri = null
        TestHooks.forcePermissionDenied = false
    }

    /**
     * Grants both the read and write contacts permissions on the shadow application.
     */
    fun grantContacts() = shadowOf(app).grantPermissions(*ContactsPermissions.required)

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
    }

    /**
     * Passes null and PhotoChange.Keep, and wraps the returned value as an App ref.
     */
    fun addAppContact(name: String, phone: String = "", email: String = "", notes: String = ""): ContactRef.App =
        ContactRef.App(runBlocking { app.repository.saveAppContact(null, ContactDraft(name, phone, email, notes), PhotoChange.Keep) })

    fun addPhoneContact(name: String, phone: String? = null, email: String? = null, notes: String? = null): ContactRef.Phone {
        runBlocking { phoneStore.create(name, phone, email, notes) }
        // The create result is not used. The contact is looked up by name to build its Phone ref,
        // and the !! fails the test if nothing matches.
        val (id, lookupKey) = phoneStore.findContactByName(name)!!
        return ContactRef.Phone(id, lookupKey)
    }

    /**
     * Matches visible text or a content description, so icon buttons count too, and fails after
     * five seconds.
     */
    fun waitForText(text: String): SemanticsNodeInteraction {
        compose.waitUntil(5_000) { compose.onAllNodes(hasTextOrLabel(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasTextOrLabel(text))
    }

    /** Waits for work the app finishes off the UI thread, letting the main looper run between checks. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(5_000) {
        // Idling first lets posted main-thread work land before each check of the condition.
        compose.waitForIdle()
        condition()
    }

    fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    fun waitForTag(tag: String) = waitFor(hasTestTag(tag))

    fun waitUntilGone(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasTextOrLabel(text)).fetchSemanticsNodes().isEmpty() }

    fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    fun clickText(text: String) = compose.onNodeWithText(text).performClick()

    /** Answers the contacts prompt the app raised, as the user does; the system hands the answer back. */
    fun answerPermissionPrompt(grant: Boolean) {
        // Drains the activities started for a result and keeps the last permission request; last
        // throws if there is none.
        scenario.onActivity { activity ->
            val prompt = generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }.intent
            val permissions = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            // Granting on the shadow application before replying keeps later permission checks in
            // line with the answer given.
            if (grant) shadowOf(app).grantPermissions(*permissions)
            val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            val answer = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
            shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, answer)
        }
        compose.waitForIdle()
    }

    /** Answers the activity the app started for a result (a document or photo picker) with [data]. */
    fun answerStartedActivity(data: Intent) {
        // Consumes one started-for-result entry, so call it after the action that opens the
        // picker.
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
        }
        compose.waitForIdle()
    }

    fun nextStartedIntent(): Intent {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).nextStartedActivity }
        // Fails the test with a NullPointerException when nothing was started.
        return intent!!
    }
}

private fun hasTextOrLabel(text: String) =
    androidx.compose.ui.test.hasText(text) or androidx.compose.ui.test.hasContentDescription(text)
