/*
 * Robolectric UI tests of the dashboard and the owner and prospect lists against the stub server.
 * They cover server figures, offline start with and without a saved copy, search and sort, the
 * sort kept across relaunches, and writes queued while offline. The server is stopped and
 * restarted on the same port to cut and restore the network. Queued writes are checked both on
 * screen and in Outbox.pending().
 */
package com.dornetec.mobile

import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.espresso.Espresso
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SessionRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stub.server.StubServer

class DashboardListsTest : AppTest() {
    /**
     * Swipes down on the first scrollable node to trigger the screen's refresh.
     */
    private fun pullToRefresh() = compose.onAllNodes(hasScrollAction()).onFirst().performTouchInput { swipeDown() }
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
    private fun icon(desc: String) { compose.onAllNodes(hasContentDescription(desc)).onFirst().performClick(); compose.waitForIdle() }
    private fun top(text: String) = waitFor(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun dashboardShowsTheFiguresOfTheServer() {
        launch()
        waitFor("Connecte : Camille Gestion")
        waitFor("CA du mois")
        waitFor("Total")
        waitFor("Portefeuille")
        waitFor("4 proprietaires")
    }

    @Test
    fun dashboardOfflineShowsTheSavedCopyElseTheError() {
        // Signs in while the server is up, then stops it, so launch(signedIn = false) starts
        // offline with no saved dashboard yet.
        runBlocking { SessionRepository(app).login(server.baseUrl, StubServer.EMAIL, StubServer.PASSWORD) }
        server.stop()
        launch(signedIn = false)
        waitFor("Hors ligne et aucune donnee en cache", substring = true)
        click("Changer de serveur")
        waitFor("Reglages")
        icon("Retour")
        server.start(port)
        // Once the server is back, retry loads the dashboard and saves a copy.
        click("Réessayer")
        waitFor("Connecte : Camille Gestion")
        server.stop()
        pullToRefresh()
        // A refresh while offline now falls back to the saved copy with a dated banner, and the
        // "Connecte : " line disappears.
        waitFor("Hors ligne : donnees enregistrees le", substring = true)
        waitFor("CA du mois")
        gone("Connecte : ", substring = true)
    }

    @Test
    fun listSearchedSortedAndTheSortKeptAcrossLaunches() {
        launch()
        click("Proprio")
        waitFor("Paul Exemplaire", substring = true)
        compose.onNode(hasSetTextAction()).performTextInput("tilleuls")
        gone("Paul Exemplaire", substring = true)
        waitFor("SCI Les Tilleuls")
        icon("Fermer la recherche")
        waitFor("Paul Exemplaire", substring = true)
        // Sophie is above Claire both in the default order and when sorted by number of biens;
        // "Tri croissant" then reverses them.
        assertTrue(top("Sophie Essai") < top("Claire Fictive"))
        click("Tri : Nom")
        click("Nb biens")
        assertTrue(top("Sophie Essai") < top("Claire Fictive"))
        icon("Tri croissant")
        assertTrue(top("Claire Fictive") < top("Sophie Essai"))
        // Two backs leave the app. Relaunching without a new sign-in must keep both the sort key
        // and its direction.
        Espresso.pressBackUnconditionally()
        Espresso.pressBackUnconditionally()
        launch(signedIn = false)
        click("Proprio")
        waitFor("Tri : Nb biens")
        assertTrue(top("Claire Fictive") < top("Sophie Essai"))
    }

    @Test
    fun queuedWritesShowInTheOverlayAndCancelRemovesThem() {
        launch()
        click("CRM")
        waitFor("Hugo Contact", substring = true)
        server.stop()
        // Two prospects are created offline, each confirmed by the offline banner.
        for (name in listOf("Zoe", "Yann")) {
            icon("Nouveau prospect")
            type("Prenom", name)
            type("Nom", "Horsligne")
            click("Enregistrer")
            waitFor("Hors ligne : donnees enregistrees le", substring = true)
        }
        click("Hugo Contact", substring = true)
        icon("Modifier")
        type("Societe", "Contact SARL")
        click("Enregistrer")
        gone("Modifier le prospect")
        // Scrolls the lazy list until the row exists, since it may not be composed yet.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Nina Rendezvous", substring = true))
        click("Nina Rendezvous", substring = true)
        icon("Supprimer")
        click("Confirmer")
        // Four queued writes: two creations, one edit, one deletion.
        waitFor("4 ecriture(s) en attente")
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // Queued creations come first, in creation order, above the prospects from the server.
        assertTrue(top("Zoe Horsligne") < top("Yann Horsligne"))
        assertTrue(top("Yann Horsligne") < top("Lucie Prospecta"))
        waitFor("Contact SARL")
        waitFor("Modification en attente")
        waitFor("Suppression en attente")
        click("Zoe Horsligne")
        // Cancelling Zoe's send removes her row and her POST; the remaining queue is Yann's
        // creation, the edit and the deletion.
        click("Annuler l'envoi")
        gone("Zoe Horsligne")
        waitFor("Yann Horsligne")
        assertEquals(listOf("POST", "PUT", "DELETE"), Outbox.pending().map { it.method })
        assertTrue(Outbox.pending()[0].body!!.contains("Yann"))
        server.start(port)
        pullToRefresh()
        // With the server back, a refresh clears the offline banner, yet the deletion still shows
        // as pending.
        gone("Hors ligne : donnees enregistrees le", substring = true)
        waitFor("Suppression en attente")
    }
}
