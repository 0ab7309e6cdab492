/*
 * Tests the offline outbox. Writes made while the stub server is stopped are queued and shown as
 * pending in lists and in a counter. They are replayed when the user taps Envoyer, when
 * OfflineSync.flushNow runs, or when SyncWorker runs under WorkManager. The tests check that a
 * replay is applied once, and that a bien created after its owner carries the owner's temporary id
 * until the owner exists. They also check that server refusals become failed writes the user can
 * retry or discard, and that network errors or an expired session leave the write pending. Server
 * state is read through the app's API client with the stored token.
 */
package com.dornetec.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.ApiProvider
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.sync.OfflineSync
import com.dornetec.mobile.sync.SyncWorker
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class OfflineSyncTest : AppTest() {
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /** The server's side, read with the token the app holds. */
    private fun <T> onServer(block: suspend CockpitApi.() -> T): T =
        runBlocking { ApiProvider.api(SettingsStore(app).settings.first()).block() }
    /**
     * Counts the prospects the server has with this last name, to detect duplicates.
     */
    private fun prospectsOnServer(lastName: String) = onServer { prospects() }.count { it.lastName == lastName }

    /** CRM list loaded, then the network drops and a new prospect is saved. */
    private fun saveProspectOffline() {
        // Loads the CRM list while online so it is already on screen when the server stops.
        click("CRM")
        waitFor("Lucie Prospecta", substring = true)
        server.stop()
        compose.onNodeWithContentDescription("Nouveau prospect").performClick()
        field("Prenom").performTextInput("Zoe")
        field("Nom").performTextInput("Horsligne")
        click("Enregistrer")
    }

    /** [saveProspectOffline], and the prospect waits in the outbox. */
    private fun createProspectOffline() {
        saveProspectOffline()
        waitFor("Zoe Horsligne")
        waitFor("Creation en attente")
        // The global counter of pending writes.
        waitFor("1 ecriture(s) en attente")
    }

    @Test
    fun offlineWriteIsShownThenSentOnceAndReported() {
        launch()
        createProspectOffline()
        click("Voir")
        waitFor("•  Nouveau prospect")
        click("Fermer")
        // Keeps the queued op, with its key, to enqueue it again after it has been sent.
        val op = Outbox.all().single()
        server.start(port)
        click("Envoyer")
        waitFor("Synchronisation terminee")
        waitFor("1 modification(s) envoyee(s) :")
        waitFor("•  Nouveau prospect")
        click("OK")
        // After the replay the prospect is no longer marked pending but stays listed.
        gone("Creation en attente")
        waitFor("Zoe Horsligne")
        // Sent again with its Idempotency-Key (as when an answer is lost): the server applies it once.
        Outbox.enqueue(op)
        runBlocking { OfflineSync.flushNow(app) }
        assertTrue(Outbox.all().isEmpty())
        // Sending the same op a second time still leaves one prospect, not two.
        assertEquals(1, prospectsOnServer("Horsligne"))
    }

    @Test
    fun anOfflineWriteTheOutboxFileCannotHoldIsRefusedOnTheForm() {
        launch()
        // The outbox file cannot be written, as on a full storage (a folder stands in its place).
        File(app.filesDir, "outbox.json").apply { delete(); mkdir() }
        saveProspectOffline()
        waitFor("Impossible d'enregistrer l'ecriture hors-ligne.")
        // The refused write is not queued.
        assertTrue(Outbox.all().isEmpty())
    }

    @Test
    fun ownerThenBienCreatedOfflineReachTheServerLinked() {
        launch()
        click("Proprio")
        waitFor("Sophie Essai", substring = true)
        server.stop()
        compose.onNodeWithContentDescription("Nouveau proprietaire").performClick()
        field("Prenom").performTextInput("Olivier")
        field("Nom").performTextInput("Horsligne")
        click("Enregistrer")
        click("Ajouter un bien")
        // The bien form shows the still-pending owner as its owner.
        waitFor("Proprietaire : Nouveau proprietaire (en attente)")
        field("Nom").performTextInput("Studio Horsligne")
        click("Enregistrer")
        waitFor("2 ecriture(s) en attente")
        // The bien refers to the owner's temporary id until the owner is sent.
        val (queuedOwner, queuedBien) = Outbox.pending()
        assertTrue(queuedOwner.tempId!! < 0)
        // refs maps the bien's owner_id field to the owner's temporary id; after the replay the
        // server-side bien holds the real id.
        assertEquals(mapOf("owner_id" to queuedOwner.tempId), queuedBien.refs)
        server.start(port)
        click("Envoyer")
        waitFor("•  Nouveau proprietaire")
        waitFor("•  Nouveau bien")
        val owner = onServer { owners() }.single { it.lastName == "Horsligne" }
        // The bien on the server points at the owner's real id.
        assertEquals(owner.id, onServer { biens() }.single { it.name == "Studio Horsligne" }.ownerId)
        assertTrue(Outbox.all().isEmpty())
    }

    @Test
    fun refusedWritesShowTheirErrorAndFailedOnesAreRetriedOrDiscarded() {
        launch()
        click("Proprio")
        waitFor("Sophie Essai", substring = true)
        // Someone else deletes the owner on the server; the app still lists it.
        onServer { deleteOwner(4) }
        click("Sophie Essai", substring = true)
        compose.onNodeWithContentDescription("Modifier").performClick()
        click("Enregistrer")
        // While online, the edit of the deleted owner is refused with 404 and shown on the form.
        waitFor("Erreur HTTP 404.")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.waitForIdle()
        server.stop()
        compose.onNodeWithContentDescription("Supprimer").performClick()
        click("Supprimer")
        // While offline, the deletion is queued instead.
        waitFor("Suppression en attente")
        server.start(port)
        click("Envoyer")
        waitFor("Ecritures en echec")
        click("Voir")
        // Replayed, the deletion gets a 404 and is marked failed with that reason.
        waitFor("•  Suppr proprietaire (Refuse par le serveur (HTTP 404))")
        click("Fermer")
        // The server keeps refusing it: a retry leaves it failed, discarding drops it.
        click("Tout reessayer")
        waitFor("Ecritures en echec")
        // Still refused on retry, it remains the one failed write.
        assertEquals(1, Outbox.failed().size)
        click("Tout abandonner")
        gone("Ecritures en echec")
        assertTrue(Outbox.all().isEmpty())
    }

    @Test
    fun replayStopsOnNetworkErrorAndOn401WithoutFailingTheWrite() {
        launch()
        createProspectOffline()
        click("Envoyer")
        // Envoyer is enabled again once the attempt ends. With the server down, the write is still
        // pending rather than failed.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Envoyer") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(1, Outbox.pending().size)
        server.start(port)
        // The server forgets the token: the replay answers 401 and stops, the write stays as it was.
        val token = runBlocking { SettingsStore(app).settings.first().token }
        // Logs out the app's token directly on the server, without the app knowing.
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "auth/logout")
            .header("Authorization", "Bearer $token").post("{}".toRequestBody()).build()).execute().close()
        click("Envoyer")
        waitFor("Session expiree : reconnecte-toi.")
        // The 401 stops the replay with a session message, and the write is neither sent nor
        // failed.
        assertEquals(1, Outbox.pending().size)
    }

    @Test
    fun syncWorkerRunsTheFlush() {
        launch()
        createProspectOffline()
        server.start(port)
        val work = WorkManager.getInstance(app)
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        work.enqueue(request)
        // Polls for up to 15 s for the worker to succeed; the result report then appears in the
        // app.
        waitUntilApp(15_000) { work.getWorkInfoById(request.id).get()?.state == WorkInfo.State.SUCCEEDED }
        waitFor("•  Nouveau prospect")
        assertTrue(Outbox.all().isEmpty())
        assertEquals(1, prospectsOnServer("Horsligne"))
    }
}
