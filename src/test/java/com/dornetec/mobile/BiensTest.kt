/*
 * Robolectric UI tests for the biens list, detail, monthly notes and form, run against the stub
 * server. Each test calls launch() and then drives screens by visible text or content description.
 * Results are checked on screen, by comparing nodes' vertical positions, and on the server, by GET
 * requests that carry the signed-in session's token. Offline cases stop the stub server and then
 * check the queued state shown in the UI and held in Outbox.
 */
package com.dornetec.mobile

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.SettingsStore
import java.net.URL
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class BiensTest : AppTest() {
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * The scroll attempt is wrapped in runCatching because not every icon sits inside a scrollable
     * container.
     */
    private fun desc(d: String) {
        compose.onAllNodes(hasContentDescription(d)).onFirst().apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }
    /**
     * Top edge in root coordinates; a smaller value means the node is higher on screen.
     */
    private fun top(text: String) = waitFor(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Reads the token from saved settings, so it only works after a sign-in. The response must be
     * a top-level JSON array.
     */
    private fun get(path: String): List<JsonObject> {
        val token = runBlocking { SettingsStore(app).settings.first().token }
        val c = URL(server.baseUrl + path).openConnection().apply { setRequestProperty("Authorization", "Bearer $token") }
        return Json.parseToJsonElement(c.getInputStream().reader().readText()).jsonArray.map { it.jsonObject }
    }
    private fun biens() = get("biens")
    /**
     * `single` fails the test if zero or several biens share the name.
     */
    private fun bien(name: String) = biens().single { it.s("name") == name }
    /**
     * The `!!` fails the test when the key is missing. `content` gives numbers as text, so
     * assertions compare strings such as "12.5".
     */
    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content

    @Test
    fun listShowsNameCityOwnerStatusAndSearchesAndSorts() {
        launch(); click("Biens")
        listOf("Studio Centre", "Lacville", "Paul Exemplaire", "En pause", "Resilie").forEach { waitFor(it) }
        // The first three cards, from the top, for each sort.
        fun order(vararg n: String) {
            // Scrolling back to the first item puts the top cards on screen before their positions
            // are measured.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            assertEquals(n.toList(), n.sortedBy { top(it) })
        }
        order("Studio Centre", "Loft Tilleuls", "T3 Gare")
        click("Tri : Ville"); click("Statut")
        order("Loft Tilleuls", "Studio Centre", "T2 Les Vignes")
        click("Tri : Statut"); click("Date debut contrat")
        order("T3 Gare", "Maison du Lac", "Studio Centre")
        // Toggles the sort direction on the date sort.
        desc("Tri croissant")
        order("Loft Tilleuls", "T2 Les Vignes", "Studio Centre")
        // The lowercase query keeps "T2 Les Vignes" although its name does not contain it, and
        // drops "Studio Centre".
        compose.onNode(hasSetTextAction()).performTextInput("claire")
        gone("Studio Centre"); waitFor("T2 Les Vignes")
    }

    @Test
    fun detailShowsTheBienAndItsOwnerActionsThenDeletes() {
        launch(); click("Biens"); click("Studio Centre")
        listOf("5 Rue du Centre, 00000 Exempleville", "Studio", "2 personnes", "20.0 %", "2023-03-01", "Actif",
            "Boite a cles au portail", "Paul Exemplaire", "paul.exemplaire@mail.test").forEach { waitFor(it) }
        // Each pair is an action icon and the prefix of the URI it must launch. startsWith allows
        // the app to append more to each URI.
        for ((d, uri) in listOf("Itineraire" to "geo:0,0?q=5%20Rue%20du%20Centre", "Appeler" to "tel:06 00 00 00 01",
            "SMS" to "smsto:06 00 00 00 01", "E-mail" to "mailto:paul.exemplaire@mail.test")) {
            desc(d)
            // nextStartedActivity takes intents off the queue, so each turn checks the intent from
            // its own click.
            assertTrue(shadowOf(app).nextStartedActivity.dataString!!.startsWith(uri))
        }
        // The first "Supprimer" is the icon, the second is the confirming button in the dialog.
        desc("Supprimer"); waitFor("Supprimer ce bien ?"); click("Supprimer")
        waitFor("Maison du Lac"); gone("Studio Centre")
        // The server side must no longer hold the bien, checked by its id "1".
        assertTrue(biens().none { it.s("id") == "1" })
    }

    // A text field in a dialog never lets Compose idle under Robolectric on a screen wider than 320dp.
    @Config(qualifiers = "w320dp-h891dp")
    @Test
    fun monthlyNotesAddDictateEditDeleteAndPendingOffline() {
        // YearMonth's text form, year then month, matches the title of the notes section and the
        // period query below.
        val period = YearMonth.now().toString()
        launch(); click("Biens"); click("Studio Centre")
        waitFor("Notes du mois ($period)"); waitFor("Changer les ampoules de l'entree")
        // Timeout 0 allows no wait: this note must already be absent when the month's notes show.
        gone("Menage de printemps fait", timeoutMs = 0)

        click("+ Ajouter une note")
        compose.onNode(hasSetTextAction()).performTextInput("Verifier la chaudiere")
        click("Dicter (vocal)")
        // The resumed activity is the one that starts the speech request, so its shadow holds the
        // pending intent.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()
        val asked = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.action)
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK,
            Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("et le ballon")))
        waitFor("Verifier la chaudiere et le ballon")
        click("Enregistrer")
        // The microphone marker marks the dictated note, and the server must have stored its
        // source as "vocal".
        waitFor("🎤 ")
        assertEquals("vocal", get("biens/1/notes?period=$period").single { it.s("text") == "Verifier la chaudiere et le ballon" }.s("source"))

        click("Verifier la chaudiere et le ballon")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("Chaudiere verifiee")
        click("Enregistrer"); waitFor("Chaudiere verifiee")
        click("Chaudiere verifiee"); click("Supprimer"); gone("Chaudiere verifiee")

        // From here the server is down, so the new note is queued. It shows "En attente" and is
        // listed above the existing note.
        server.stop()
        click("+ Ajouter une note")
        compose.onNode(hasSetTextAction()).performTextInput("Note hors ligne")
        click("Enregistrer")
        waitFor("En attente")
        assertTrue(top("Note hors ligne") < top("Changer les ampoules de l'entree"))
    }

    @Test
    fun formCreatesWithOwnerTypeNumbersAndEditKeepsUnshownFields() {
        launch(); click("Biens"); desc("Nouveau bien")
        field("Nom").performTextInput("Chalet Test"); field("Ville").performTextInput("Aville")
        // Saving without an owner is refused with a message, and the form stays open.
        click("Enregistrer"); waitFor("Proprietaire obligatoire.")
        click("Proprietaire : —"); click("Claire Fictive")
        click("Type : —"); click("Loft")
        field("Capacite (personnes)").performTextInput("6")
        field("Commission (%)").performTextInput("12,5")
        click("Statut : Actif"); click("En pause")
        click("Enregistrer")
        gone("Nouveau bien"); waitFor("Chalet Test")
        val b = bien("Chalet Test")
        // Chosen labels map to stored values: "Claire Fictive" to owner id "2", and "En pause" to
        // "en_pause".
        assertEquals(listOf("2", "Loft", "6", "12.5", "en_pause"),
            listOf("owner_id", "property_type", "capacity", "commission_rate", "status").map { b.s(it) })

        click("Loft Tilleuls"); desc("Modifier")
        field("Nom").performTextClearance(); field("Nom").performTextInput("Loft des Tilleuls")
        click("Enregistrer")
        gone("Modifier le bien"); waitFor("Loft des Tilleuls")
        val e = bien("Loft des Tilleuls")
        // Only the name was edited, so fields the form does not show must come back unchanged from
        // the server.
        assertEquals(listOf("Plateforme B", "2024-01-10", "45.185"), listOf("platform_name", "contract_start", "lat").map { e.s(it) })
    }

    @Test
    fun aBienForAnOwnerStillQueuedWaitsForIt() {
        launch(); click("Proprio"); desc("Nouveau proprietaire")
        // The owner is saved while the server is down, so it exists only in the outbox.
        server.stop()
        field("Nom").performTextInput("Attente")
        click("Enregistrer"); click("Ajouter un bien")
        waitFor("Proprietaire : Nouveau proprietaire (en attente)")
        field("Nom").performTextInput("Bien en attente")
        // The server is back before the bien is saved, yet the bien must still wait because its
        // owner is only queued.
        server.start(port)
        click("Enregistrer")
        waitFor("Bien en attente"); waitFor("Creation en attente")
        val ownerTemp = Outbox.pending().single { it.path == "proprietaires" }.tempId
        // The queued bien refers to its owner by the owner's temporary id under owner_id.
        assertEquals(mapOf("owner_id" to ownerTemp), Outbox.pending().single { it.path == "biens" }.refs)
        assertTrue(biens().none { it.s("name") == "Bien en attente" })
    }
}
