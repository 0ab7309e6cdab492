/*
 * Checks the osmdroid map tab and the contact actions. Tapping a pin opens a dialog listing every
 * bien and owner at that place, and from it a detail page, a preset trip form, a call, a mail or a
 * route can be opened. The map is a classic View inside Compose. So the test finds the MapView in
 * the resumed activity's view tree, projects a coordinate to pixels and sends it raw touch events.
 * Started intents and toasts are read from Robolectric shadows, and saved trips are fetched from
 * the stub server through the app's API client.
 */
package com.dornetec.mobile

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.ApiProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MapTest : AppTest() {
    /** The map of the resumed activity, once it shows its pins (the main looper runs between looks). */
    private fun mapView(): MapView {
        // Searches the view tree depth-first for the first MapView.
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Makes up to 100 attempts about 100 ms apart, each letting Compose settle first, then
        // fails.
        repeat(100) {
            compose.waitForIdle()
            val act = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
            // The map counts as ready once it has been measured and holds at least one Marker
            // overlay.
            find(act.window.decorView)?.takeIf { m -> m.width > 0 && m.overlays.any { it is Marker } }?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no map with pins")
    }

    /** Taps the map where the pin at [lat], [lon] is drawn, as a finger would. */
    private fun tapPin(lat: Double, lon: Double) {
        val map = mapView()
        // Draws once into an offscreen bitmap so the projection read next reflects the laid-out
        // map.
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val p = map.projection.toPixels(GeoPoint(lat, lon), null)
        val t = SystemClock.uptimeMillis()
        // A down and an up 50 ms apart at the same point, 5 pixels above the projected coordinate,
        // make a tap rather than a long press or a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x.toFloat(), p.y - 5f, 0))
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x.toFloat(), p.y - 5f, 0))
        // Advances the main looper by 500 ms so any delayed tap handling runs before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        compose.waitForIdle()
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun trips() = runBlocking { ApiProvider.api(SettingsStore(app).settings.first()).trips() }

    @Test
    fun aPinShowsItsItemsAndOpensItsBien() {
        launch()
        // The Biens tab fills the cache the bien's detail reads: the pin's own load of it resumes
        // off the main thread under this compose test rule (its unconfined dispatcher).
        click("Biens")
        waitFor("Studio Centre")
        click("Carte")
        // The vineyard place holds a bien and its owner: one pin, two items.
        tapPin(45.15, 5.8)
        waitFor("T2 Les Vignes")
        waitFor("Claire Fictive")
        // Fiche opens the detail of the pin's bien.
        click("Fiche")
        waitFor("Telephone proprio")
        waitFor("T2 Les Vignes")
    }

    @Test
    fun aNewTripFromAPinArrivesInTheTripForm() {
        launch()
        click("Carte")
        tapPin(45.15, 5.8)
        click("Nouveau déplacement")
        waitFor("Type : Bien")
        waitFor("Bien : T2 Les Vignes")
        // The arrival field is prefilled with the bien's address.
        field("Arrivee").assert(hasText("8 Chemin des Vignes, 00020 Modeleville"))
    }

    @Test
    fun anOwnersTripIsPresetOnceAndSaved() {
        launch()
        click("Carte")
        tapPin(45.15, 5.8)
        // The second "Nouveau déplacement" button belongs to the owner item; the first belongs to
        // the bien.
        compose.onAllNodes(hasText("Nouveau déplacement"))[1].performClick()
        waitFor("Type : Proprietaire")
        waitFor("Claire Fictive", substring = true)
        click("Enregistrer")
        gone("Nouveau deplacement", timeoutMs = 20_000)
        // The save reaches the server asynchronously, so this waits for the fixture's four trips
        // plus this one.
        waitUntilApp { trips().size == 5 }
        val trip = trips().first { it.id == 5 }
        // Owner 2 is Claire Fictive. An owner trip has no property id but still carries the
        // address.
        assertEquals(2, trip.ownerId); assertEquals(null, trip.toPropertyId)
        assertEquals("8 Chemin des Vignes, 00020 Modeleville", trip.toAddress)
        // Saved, the form goes back to the map; the preset was used once.
        waitFor("Carte")
        click("Frais")
        compose.onNode(hasContentDescription("Nouveau deplacement")).performClick()
        // A fresh trip form from the expenses tab has no bien, showing the preset did not stick.
        waitFor("Bien : —")
    }

    /**
     * Each call takes the next intent the app started, or null when none is left.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    /**
     * Clicks an icon found by its description, ignoring nodes with the same description that
     * cannot be clicked.
     */
    private fun tapIcon(label: String) {
        compose.onNode(hasContentDescription(label) and hasClickAction()).performClick()
        compose.waitForIdle()
    }

    @Test
    fun aPinsContactCanBeCalledMailedAndRouted() {
        launch()
        click("Carte")
        tapPin(45.15, 5.8)
        click("Appeler")
        // Calling opens the dialer with the owner's number rather than placing the call.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:06 00 00 00 02", it.dataString) }
        click("E-mail")
        started().let { assertEquals(Intent.ACTION_SENDTO, it.action); assertEquals("mailto:claire.fictive@mail.test", it.dataString) }
        compose.onAllNodes(hasText("Itinéraire") and hasAnyAncestor(isDialog())).onFirst().performClick()
        // Activities are not yet checked for a handler, so the geo: intent is recorded even though
        // nothing handles it.
        assertEquals("geo:0,0?q=8%20Chemin%20des%20Vignes%2C%2000020%20Modeleville", started().dataString)
        // No map app: the route opens in the browser.
        shadowOf(app).checkActivities(true)
        val browser = ComponentName("test.browser", "test.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        compose.onAllNodes(hasText("Itinéraire") and hasAnyAncestor(isDialog())).onFirst().performClick()
        assertEquals("https://www.google.com/maps/search/?api=1&query=8%20Chemin%20des%20Vignes%2C%2000020%20Modeleville",
            started().dataString)
        // Closes the dialog; the settings icon must then still respond.
        click("Fermer")
        tapIcon("Reglages")
        waitFor("Se déconnecter")
    }

    @Test
    fun blankValuesAndMissingAppsShowAToast() {
        launch()
        click("CRM")
        click("Eva Perdue", substring = true)
        tapIcon("E-mail")
        // This CRM contact has no email and no address, so each action shows a toast instead of
        // starting anything.
        assertEquals("Aucune adresse e-mail.", ShadowToast.getTextOfLatestToast())
        tapIcon("Maps")
        assertEquals("Aucune adresse.", ShadowToast.getTextOfLatestToast())
        // With no dialer registered the call cannot resolve, so the generic message appears and no
        // activity starts.
        shadowOf(app).checkActivities(true)
        tapIcon("Appeler")
        assertEquals("Aucune application pour cette action.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, started())
    }
}
