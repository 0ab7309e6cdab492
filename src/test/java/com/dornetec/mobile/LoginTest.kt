/*
 * Covers the sign-in screen. It checks a successful login reaching the dashboard and the stored
 * server URL and email shown on the form after a logout. It also checks the messages for empty
 * fields, a wrong password and an unreachable server. Finally it covers the choice offered when
 * another account left writes in the offline outbox. Each test starts the app signed out, uses the
 * stub server's fixed credentials from StubServer, and reads the outbox directly to check what was
 * kept.
 */
package com.dornetec.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.dornetec.mobile.data.Account
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.OutboxOp
import com.dornetec.mobile.data.SettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import stub.server.StubServer

class LoginTest : AppTest() {
    /**
     * Finds a text field by its label or content; it fails if more than one node matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    private fun openLogin() {
        launch(signedIn = false)
        waitFor("Se connecter")
    }

    @Test
    fun signInShowsTheDashboard() {
        openLogin()
        fillLogin()
        click("Se connecter")
        waitFor("Tableau de bord")
        waitFor("Connecte : ", substring = true)
        // After a logout the form shows the URL stored since, not the one typed at sign-in.
        compose.onNodeWithContentDescription("Serveur").performClick()
        click("Connexion avancée (adresse du serveur, jeton)")
        // A second URL for the same port, saved through the settings screen before logging out.
        val other = "http://localhost:$port/"
        field("URL du serveur").performTextClearance()
        field("URL du serveur").performTextInput(other)
        click("Enregistrer")
        waitFor("Reglages enregistres.")
        click("Se déconnecter")
        click("Me déconnecter")
        waitFor("Se connecter")
        // The login form shows the URL saved in settings and the signed-in email.
        waitFor(other)
        waitFor(StubServer.EMAIL)
    }

    @Test
    fun emptyFieldsWrongPasswordAndUnreachableServerShowTheirError() {
        openLogin()
        click("Se connecter")
        waitFor("Saisis ton email et ton mot de passe.")
        // "mauvais" replaces the stub's password, so the server rejects the login.
        fillLogin("mauvais")
        click("Se connecter")
        waitFor("Email ou mot de passe incorrect.")
        // From here the same form with the right password fails on the network, not on the
        // credentials.
        server.stop()
        field("Mot de passe").performTextClearance()
        field("Mot de passe").performTextInput(StubServer.PASSWORD)
        click("Se connecter")
        waitFor("Serveur injoignable", substring = true)
    }

    @Test
    fun anotherAccountsPendingWritesAreKeptOrDiscarded() {
        // A previous account signed out with one write still queued; its email and URL prefill the form.
        runBlocking { SettingsStore(app).saveSession(server.baseUrl, "", Account("autre@cockpit.test", 9, "Autre", "", "")) }
        // Queues one pending write for that account before the app starts.
        Outbox.enqueue(OutboxOp(1, "simple", "POST", "crm/prospects", "{}", label = "Nouveau prospect"))
        openLogin()
        // The form is prefilled with the other account's email, which is replaced by the stub's
        // account.
        field("Email").performTextClearance()
        field("Email").performTextInput(StubServer.EMAIL)
        field("Mot de passe").performTextInput(StubServer.PASSWORD)
        click("Se connecter")
        // Signing in as a different user with a queued write first asks what to do with it.
        waitFor("1 ecriture(s) hors-ligne de autre@cockpit.test", substring = true)
        click("Les garder")
        gone("Les garder")
        // Keeping the writes leaves them in the outbox and the user on the login form.
        assertEquals(1, Outbox.all().size)
        click("Se connecter")
        click("Les abandonner et me connecter")
        waitFor("Tableau de bord")
        // Abandoning the writes empties the outbox and completes the sign-in.
        assertEquals(0, Outbox.all().size)
    }
}
