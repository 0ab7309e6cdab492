/*
 * Drives MainActivity under Robolectric against the stub server to check how a session behaves:
 * the biometric lock and its settings switch, where the API token is stored, what a 401 does and
 * what the settings screen does. Each test reaches the signed-in state first, either by logging in
 * through SessionRepository before a launch or through launch(). The helpers below read saved
 * state straight from SettingsStore or DataStore, so UI steps can be checked against what the app
 * actually persisted. relaunch starts a fresh MainActivity each time, so the settings written in
 * one block are read again by the next.
 */
package com.dornetec.mobile

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ActivityScenario
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.OutboxOp
import com.dornetec.mobile.data.SessionRepository
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.data.TokenCipher
import com.dornetec.mobile.data.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stub.server.StubServer

class SessionTest : AppTest() {
    /**
     * Matches an editable node by its text, which also lets a field be found by its label, as with
     * "Mot de passe" or "Jeton API".
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Blocks the test thread until the first settings value is read from a new SettingsStore, so
     * it shows what is persisted, not what is on screen.
     */
    private fun stored() = runBlocking { SettingsStore(app).settings.first() }
    /**
     * Uses onAllNodes so that a missing lock screen gives false instead of failing an assertion.
     */
    private fun locked() = compose.onAllNodes(hasText("Application verrouillee")).fetchSemanticsNodes().isNotEmpty()

    /** Opens the app once more (a new launch), runs [block], then closes it. */
    private fun relaunch(block: () -> Unit) = ActivityScenario.launch(MainActivity::class.java).use {
        compose.waitForIdle(); block()
    }

    /**
     * Requires a signed-in screen. It opens the settings and waits until the switch shows the
     * opposite of expected, which is the stored value, then flips the switch.
     */
    private fun toggleBiometricSwitch(expected: Boolean) {
        waitFor("Connecte : ", substring = true)
        compose.onNodeWithContentDescription("Serveur").performClick()
        waitFor("Verrou biometrique")
        // The switch shows the stored setting once the screen has read it.
        compose.waitUntil(5_000) { compose.onNode(isToggleable()).fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState(!expected) }
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitForIdle()
        // Waits for the stored setting, not only the UI, because the next relaunch reads it from
        // storage.
        waitUntilApp { runBlocking { SettingsStore(app).biometricLock.first() } == expected }
    }

    @Test
    fun biometricLockIsOnByDefaultAndTheSettingsSwitchKeepsAcrossLaunches() {
        // Logging in before the first launch means that launch opens with a token and meets the
        // default lock, without the switch ever being touched.
        runBlocking { SessionRepository(app).login(server.baseUrl, StubServer.EMAIL, StubServer.PASSWORD) }
        relaunch {
            waitFor("Application verrouillee")
            assertTrue(compose.onAllNodes(hasText("Tableau de bord")).fetchSemanticsNodes().isEmpty())
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            waitFor("Tableau de bord")
            toggleBiometricSwitch(expected = false)
        }
        relaunch {
            waitFor("Tableau de bord")
            assertFalse(locked())
            toggleBiometricSwitch(expected = true)
        }
        // The lock is back once the switch is turned on again.
        relaunch { waitFor("Application verrouillee") }
        // A device that cannot authenticate opens straight to the content.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        // The stored setting is still on here, so this launch shows that the device check alone
        // skips the gate.
        relaunch { waitFor("Tableau de bord"); assertFalse(locked()) }
    }

    @Test
    fun tokenIsKeptInPlainWhenTheKeystoreIsUnavailable() {
        // No Android Keystore under this JVM: encrypt answers null and the token falls back to plain.
        assertNull(TokenCipher.encrypt("jeton"))
        launch()
        waitFor("Connecte : Camille Gestion")
        val prefs = runBlocking { app.dataStore.data.first() }
        // With no cipher, the token sits in plain form under api_token and matches what the
        // settings expose.
        assertEquals(stored().token, prefs[stringPreferencesKey("api_token")])
        assertNull(prefs[stringPreferencesKey("api_token_enc")])
        assertTrue(stored().token.isNotBlank())
    }

    @Test
    fun a401WithTheTokenShowsTheLoginWithTheExpiredNotice() {
        launch()
        waitFor("Connecte : ", substring = true)
        // The server forgets the token (signed out elsewhere); the next request answers 401.
        val token = stored().token
        // Signs out on the server directly, so the app still holds a token that the server no
        // longer knows.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "auth/logout")
            .header("Authorization", "Bearer $token").post("{}".toRequestBody()).build()).execute().close()
        click("CRM")
        waitFor("Se connecter")
        waitFor("Session expiree : reconnecte-toi.")
        // The 401 must also clear the stored token, not just change the screen.
        waitUntilApp { stored().token.isBlank() }
        // Only the password is typed, so the login succeeds only if the email field still holds
        // the account's address.
        field("Mot de passe").performTextInput(StubServer.PASSWORD)
        click("Se connecter")
        waitFor("Tableau de bord")
        gone("Session expiree : reconnecte-toi.")
    }

    @Test
    fun settingsShowTheAccountTestTheConnectionSaveAndLogOut() {
        launch()
        // A pending offline change queued here is later counted in the logout warning and must
        // survive the logout.
        Outbox.enqueue(OutboxOp(1, "simple", "POST", "crm/prospects/99/etape", "{}", label = "Etape prospect"))
        waitFor("Connecte : ", substring = true)
        compose.onNodeWithContentDescription("Serveur").performClick()
        waitFor(StubServer.EMAIL)
        waitFor("Conciergerie Exemple — Gestionnaire")
        click("Connexion avancée (adresse du serveur, jeton)")
        click("Tester la connexion")
        waitFor("OK — connecte en tant que Camille Gestion")
        server.stop()
        click("Tester la connexion")
        waitFor("Serveur injoignable. Verifie l'URL et la connexion.")
        // Restarting on the same port keeps the app's saved base URL valid for the next test.
        server.start(port)
        field("Jeton API").performTextClearance()
        field("Jeton API").performTextInput("jeton-faux")
        click("Tester la connexion")
        waitFor("Jeton invalide (401).")
        click("Enregistrer")
        waitFor("Reglages enregistres.")
        // Saving stores the token even though the connection test just rejected it.
        assertEquals("jeton-faux", stored().token)
        click("Se déconnecter")
        waitFor("1 modification(s) hors-ligne", substring = true)
        click("Me déconnecter")
        waitFor("Se connecter")
        // Logging out leaves the queued change in the outbox.
        assertEquals(1, Outbox.all().size)
    }
}
