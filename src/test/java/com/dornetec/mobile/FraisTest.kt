/*
 * Drives the expenses screens end to end against the stub server. It covers the monthly trip tabs
 * with search, sort and year choice, a trip created with a computed distance, a trip saved
 * offline, and receipts that are added to a trip, made from a camera photo, or have their status
 * changed and are deleted. Each test taps through the UI with the base class helpers. It then
 * reads the server's own records over HTTP with the token the app stored, so what was saved is
 * checked apart from what the screen shows. The photo test answers the camera intent itself
 * through Robolectric shadows.
 */
package com.dornetec.mobile

import android.app.Activity
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.SettingsStore
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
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

class FraisTest : AppTest() {
    /**
     * Indexed by month number minus one, so monthValue 3 gives index 2, "Mars". The names are
     * matched against the month headers the tabs show.
     */
    private val months = listOf("Janvier", "Fevrier", "Mars", "Avril", "Mai", "Juin", "Juillet", "Aout", "Septembre",
        "Octobre", "Novembre", "Decembre")
    /**
     * Finds a text field by its label text. onNode fails when more than one node matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))
    /**
     * Clicks the first node with this content description, for icons that may appear more than
     * once, then lets Compose settle.
     */
    private fun desc(d: String) { compose.onAllNodes(hasContentDescription(d)).onFirst().performClick(); compose.waitForIdle() }
    /**
     * Vertical position of a node in the root, used to check list order: a smaller top is higher
     * on screen.
     */
    private fun top(text: String) = waitFor(text).fetchSemanticsNode().boundsInRoot.top
    /**
     * Reads a JSON array endpoint of the stub server directly, sending the bearer token the app
     * saved at sign-in, and returns its elements as objects. An answer that is not an array makes
     * jsonArray throw.
     */
    private fun get(path: String): List<JsonObject> {
        val token = runBlocking { SettingsStore(app).settings.first().token }
        val c = URL(server.baseUrl + path).openConnection().apply { setRequestProperty("Authorization", "Bearer $token") }
        return Json.parseToJsonElement(c.getInputStream().reader().readText()).jsonArray.map { it.jsonObject }
    }
    /**
     * Returns the one record whose field equals value. single throws on none or several, so a
     * duplicate fails the test.
     */
    private fun record(path: String, key: String, value: String) = get(path).single { it.s(key) == value }
    /**
     * Gives a field as its plain string content, so numbers and booleans compare as text: 8.5
     * becomes "8.5". A missing key throws on !!.
     */
    private fun JsonObject.s(k: String) = this[k]!!.jsonPrimitive.content
    /**
     * The single resumed activity, whose Robolectric shadow records the intents it starts and can
     * feed it results.
     */
    private fun activity() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).single()

    @Test
    fun tabsListTheChosenYearByMonthWithSearchAndSort() {
        val now = LocalDate.now()
        // The current month's tab label: a date in March gives "Mars" followed by the current
        // year.
        val month = months[now.monthValue - 1]
        launch(); click("Frais")
        waitFor("$month ${now.year}"); waitFor("Etat des lieux · Citadine grise")
        // Only the current month's trips are listed, so this trip label must be absent.
        gone("Rendez-vous · Citadine grise", timeoutMs = 0)
        // The only text field on this screen is the search box. Typing "lac" keeps the matching
        // trip and hides the other.
        compose.onNode(hasSetTextAction()).performTextInput("lac")
        waitFor("Controle travaux"); gone("Etat des lieux · Citadine grise")

        click("Frais / justificatifs")
        // The default date order puts Station Exemple above Autoroute du Test, and sorting by
        // category reverses them.
        assertTrue(top("Station Exemple") < top("Autoroute du Test"))
        click("Tri : Date"); click("Categorie")
        assertTrue(top("Autoroute du Test") < top("Station Exemple"))
        // Garage Imaginaire only shows once the previous year is chosen below.
        gone("Garage Imaginaire", timeoutMs = 0)
        click("Annee : ${now.year}"); click("${now.year - 1}")
        waitFor("$month ${now.year - 1}"); waitFor("Garage Imaginaire"); gone("Autoroute du Test")
    }

    @Test
    fun tripCreatedWithItsComputedDistanceShowsInItsDetailAndEdits() {
        launch(); click("Frais"); desc("Nouveau deplacement")
        click("Bien : —"); click("Maison du Lac")
        waitFor("14 Route du Lac, 00030 Lacville")
        click("Calculer la distance"); waitFor("18.5")
        // Turns round trip on. The detail later shows "Oui" and 37.0 km, twice the 18.5 km
        // computed, while the server keeps 18.5 with round_trip 1.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        field("Motif").performTextInput("Visite travaux")
        click("Enregistrer")
        click("Visite travaux · Citadine grise")
        // The detail must show the chosen bien, the default departure, the bien's address as
        // arrival, the round-trip flag and the doubled distance.
        listOf("Bien : Maison du Lac", Constants.DEFAULT_DEPARTURE, "14 Route du Lac, 00030 Lacville", "Oui", "37.0 km")
            .forEach { waitFor(it) }
        desc("Modifier")
        field("Motif").performTextClearance(); field("Motif").performTextInput("Visite finale")
        click("Enregistrer")
        gone("Modifier le deplacement"); waitFor("Visite finale · Citadine grise")
        val t = record("deplacements", "motif", "Visite finale")
        // Server-side values as strings: 18.5 km one way, round_trip stored as 1, the lake house
        // as property 3 and vehicle 1.
        assertEquals(listOf("18.5", "1", "3", "1"), listOf("distance_km", "round_trip", "to_property_id", "vehicle_id").map { t.s(it) })
    }

    @Test
    fun aTripSavedOfflineShowsAsQueuedInTheList() {
        launch(); click("Frais"); waitFor("Etat des lieux · Citadine grise")
        server.stop()
        desc("Nouveau deplacement")
        field("Motif").performTextInput("Tournee hors ligne")
        click("Enregistrer")
        // With the server stopped the save is queued. The list shows the motif inside a longer
        // label, hence the substring match, along with the pending marker.
        waitFor("Tournee hors ligne", substring = true); waitFor("Creation en attente")
    }

    @Test
    fun tripDetailAddsAReceiptLinkedToItThenDeletes() {
        launch(); click("Frais"); click("Etat des lieux · Citadine grise")
        // Trip 1's detail shows its bien, address, round-trip flag and its 0.4 km.
        listOf("Bien : Studio Centre", "5 Rue du Centre, 00000 Exempleville", "Oui", "0.4 km").forEach { waitFor(it) }
        click("Ajouter un justificatif")
        // The receipt form opens prefilled with the trip's bien, shown within a longer label.
        waitFor("Bien : Studio Centre", substring = true)
        field("Fournisseur").performTextInput("Parking Gare")
        // Typed with a decimal comma; the server receives 8.5.
        field("Montant TTC").performTextInput("8,50")
        // The category becomes Parking without the test choosing it.
        waitFor("Categorie : Parking")
        click("Enregistrer")
        gone("Nouveau frais"); waitFor("Parking Gare")
        val r = record("frais", "supplier", "Parking Gare")
        // trip_id 1 ties the receipt to the trip it was added from.
        assertEquals(listOf("1", "8.5", "Parking"), listOf("trip_id", "amount_ttc", "category").map { r.s(it) })

        click("Deplacements"); click("Etat des lieux · Citadine grise")
        desc("Supprimer"); click("Supprimer")
        gone("Etat des lieux · Citadine grise")
        // The deletion reaches the server later, so this waits until trip 1 is gone from the
        // endpoint.
        waitUntilApp { get("deplacements").none { it.s("id") == "1" } }
    }

    @Test
    fun receiptCreatedFromAPhotoOfAPrintedTicket() {
        val today = LocalDate.now()
        launch(); click("Frais"); click("Frais / justificatifs"); desc("Nouveau frais")
        click("Photo du justificatif")
        // The photo button must start a camera capture for a result. Robolectric records the
        // intent instead of running a camera.
        val asked = shadowOf(activity()).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.action)
        // The Uri where the app expects the picture, taken from EXTRA_OUTPUT.
        val uri = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // The camera: a printed ticket written where the app asked.
        val lines = listOf("BOULANGERIE DU PARC", "Date : ${today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))}",
            "PAIN DE CAMPAGNE   3,20", "CROISSANTS         4,50", "TOTAL TTC          7,70")
        // The height fits the lines: 120 + 90 × 5 = 570 pixels. Baselines fall at 100, 190 … 460,
        // so each 44 pt line gets its own band.
        val img = BufferedImage(1000, 120 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply {
            color = Color.WHITE; fillRect(0, 0, img.width, img.height)
            color = Color.BLACK; font = Font(Font.MONOSPACED, Font.BOLD, 44)
            lines.forEachIndexed { i, l -> drawString(l, 40, 100 + 90 * i) }
        }
        // Writes the image under the cache's images folder, named after the Uri's last segment,
        // which is the file the test expects that Uri to resolve to.
        ImageIO.write(img, "png", File(app.cacheDir, "images/${uri.lastPathSegment}"))
        // Delivers RESULT_OK for that intent, as a camera app would, so the app goes on to read
        // the picture.
        shadowOf(activity()).receiveResult(asked, Activity.RESULT_OK, null)

        // The long timeout covers reading the photo. The supplier, the total and the ticket's date
        // come from the printed lines, and the date is shown in ISO form.
        waitFor("BOULANGERIE DU PARC", timeoutMs = 30_000); waitFor("7,70"); waitFor(today.toString())
        // The Restauration category is derived, and the form marks the photo as attached.
        waitFor("Categorie : Restauration"); waitFor("Photo jointe ✓ (reprendre)")
        click("Enregistrer")
        gone("Nouveau frais"); waitFor("BOULANGERIE DU PARC")
        val r = record("frais", "supplier", "BOULANGERIE DU PARC")
        // justificatif "true" shows the photo was saved with the receipt, and 7,70 is stored as
        // 7.7.
        assertEquals(listOf("7.7", today.toString(), "Restauration", "true"),
            listOf("amount_ttc", "date", "category", "justificatif").map { r.s(it) })
    }

    @Test
    fun receiptStatusChangeThenDelete() {
        launch(); click("Frais"); click("Frais / justificatifs"); click("Autoroute du Test")
        click("Changer le statut"); click("Rembourse")
        gone("Changer le statut"); waitFor("Rembourse")
        // The new status is stored in lowercase on the server.
        assertEquals("rembourse", record("frais", "id", "2").s("status"))
        click("Autoroute du Test")
        // The receipt's top bar icons carry no description: delete is the rightmost one.
        val nodes = compose.onAllNodes(hasClickAction())
        // Among clickable nodes whose top lies within 100 pixels of the root top, which is the top
        // bar, this picks the one reaching farthest right.
        nodes[nodes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.top < 100 }.maxBy { it.value.boundsInRoot.right }.index]
            .performClick()
        waitFor("Supprimer le frais ?"); click("Supprimer")
        gone("Autoroute du Test")
        // Checked once, with no wait, right after the receipt leaves the list.
        assertTrue(get("frais").none { it.s("id") == "2" })
    }
}
