package com.dornetec.mobile

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SessionRepository
import com.dornetec.mobile.data.SyncReport
import com.dornetec.mobile.data.dataStore
import com.dornetec.mobile.data.listPrefsDataStore
import com.dornetec.mobile.network.SessionBus
import com.dornetec.mobile.ui.map.TripPreset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import stub.server.StubServer

/**
 * Base of the job tests: a fresh stub server and app state per test, MainActivity launched as the
 * program starts it, and a few helpers to act on the screen as a user.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected lateinit var server: StubServer
    /** The stub server's port: stop() it to cut the network, start(port) to bring it back. */
    protected var port = 0
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun resetState() {
        server = StubServer().also { port = it.start() }
        // The app's singletons outlive one Robolectric test: start each test from a clean slate.
        Outbox.resetForTest(app)
        SessionRepository(app).clearLocalData()
        SessionBus.reset(); SyncReport.clear(); TripPreset.pending = null
        // The view-model factory keeps the first test's Application (and its files) for the whole JVM.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .run { isAccessible = true; set(null, null) }
        runBlocking {
            app.dataStore.edit { it.clear() }
            app.listPrefsDataStore.edit { it.clear() }
        }
    }

    @After
    fun stopAll() {
        scenario?.close()
        server.stop()
    }

    /** Opens the app and passes the biometric gate; signed in beforehand unless [signedIn] is false. */
    protected fun launch(signedIn: Boolean = true) {
        if (signedIn) runBlocking { SessionRepository(app).login(server.baseUrl, StubServer.EMAIL, StubServer.PASSWORD) }
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The gate asks once it has read the lock setting.
        waitFor("Application verrouillee")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        compose.waitForIdle()
    }

    /** Fills the login screen: the seeded account with [password], and the stub server's URL. */
    protected fun fillLogin(password: String = StubServer.PASSWORD) {
        fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
        field("Email").performTextInput(StubServer.EMAIL)
        field("Mot de passe").performTextInput(password)
        field("Adresse du serveur").performTextClearance()
        field("Adresse du serveur").performTextInput(server.baseUrl)
    }

    /** Waits until a node with [text] exists and returns the first. */
    protected fun waitFor(text: String, substring: Boolean = false, timeoutMs: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeoutMs) {
            compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).onFirst()
    }

    protected fun click(text: String, substring: Boolean = false) {
        waitFor(text, substring)
        compose.onAllNodes(hasText(text, substring)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Waits for app state that no screen shows, letting the main thread run meanwhile. */
    protected fun waitUntilApp(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    protected fun gone(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) = compose.waitUntil(timeoutMs) {
        compose.onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
    }
}
