/*
 * Exercises the multi-stop itinerary planner reached from the map. Stops come from map pins or
 * address suggestions, and a preview lists each leg's distance and the total. Creation then turns
 * the legs into trips on the stub server. Both tests read the created trips back through the app's
 * API client with its stored settings and compare addresses, property ids, motifs, distances and
 * vehicles. The second test also stops the server to check that errors keep the user on the form,
 * then restarts it on the same port.
 */
package com.dornetec.mobile

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.ApiProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ItineraryTest : AppTest() {
    /**
     * Takes the last matching field: each stop has its own "Motif de l'arret" field, so this
     * targets the most recently added stop.
     */
    private fun field(label: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast()
    /**
     * Keeps only trips created during the test. The fixture's trips have ids up to 4 (MapTest
     * expects the next one to be 5), and sorting by id follows creation order.
     */
    private fun newTrips() = runBlocking { ApiProvider.api(SettingsStore(app).settings.first()).trips() }.filter { it.id > 4 }.sortedBy { it.id }

    private fun openItinerary() {
        launch()
        click("Carte")
        click("Itinéraire")
        // The vehicle selector starts on the first vehicle.
        waitFor("Vehicule : Citadine grise")
    }

    /** Adds the lake house as a stop from the address suggestions of what the user types. */
    private fun addLakeHouse() {
        field("Ajouter une adresse").performTextInput("route du lac")
        click("Maison du Lac")
    }

    @Test
    fun twoStopsArePreviewedThenCreatedAsTrips() {
        openItinerary()
        click("Ajouter un arret depuis la carte")
        // The pin's entry label continues past the name, hence the substring match.
        click("Studio Centre (", substring = true)
        addLakeHouse()
        waitFor("Arrets (2)")
        // This motif goes to the lake house, the last stop added; the other legs take the default
        // motif.
        field("Motif de l'arret").performTextInput("Visite")
        field("Motif par defaut").performTextInput("Tournee")
        click("Apercu")
        waitFor("Studio Centre → Maison du Lac : 18.5 km")
        waitFor("Maison du Lac → ${Constants.DEFAULT_DEPARTURE} : 18.5 km")
        // 0.2 km from the departure to Studio Centre, plus 18.5 and 18.5, gives 37.2 km over three
        // legs, the last one returning to the departure.
        waitFor("Total : 37.2 km")
        click("Creer les deplacements")
        waitFor("3 déplacement(s) créé(s)")
        waitFor("Carte")
        val trips = newTrips()
        assertEquals(listOf("5 Rue du Centre, 00000 Exempleville", "14 Route du Lac, 00030 Lacville", Constants.DEFAULT_DEPARTURE),
            trips.map { it.toAddress })
        // Only the stop picked from the map carries a property id; the address suggestion and the
        // return leg do not.
        assertEquals(listOf(1, null, null), trips.map { it.toPropertyId })
        assertEquals(listOf("Tournee", "Visite", "Tournee"), trips.map { it.motif })
        assertEquals(listOf(0.2, 18.5, 18.5), trips.map { it.distanceKm })
        assertEquals(setOf(1), trips.map { it.vehicleId }.toSet())
    }

    @Test
    fun failuresStayOnTheFormAndAOneWayTripTakesTheChosenVehicle() {
        openItinerary()
        addLakeHouse()
        server.stop()
        click("Apercu")
        // With the server down, both the preview and the creation fail with a message while the
        // form stays open.
        waitFor("Calcul impossible : ", substring = true)
        click("Creer les deplacements")
        waitFor("Erreur : ", substring = true)
        server.start(port)
        // Turns off the form's only toggle, which drops the return leg: the total becomes 18.5 km
        // and a single trip is created.
        compose.onNode(isToggleable()).performClick()
        click("Vehicule : Citadine grise")
        click("Utilitaire blanc")
        click("Apercu")
        waitFor("Total : 18.5 km")
        click("Creer les deplacements")
        waitFor("1 déplacement(s) créé(s)")
        val trip = newTrips().single()
        assertEquals("14 Route du Lac, 00030 Lacville", trip.toAddress)
        // The created trip carries vehicle 2, the Utilitaire blanc picked above.
        assertEquals(2, trip.vehicleId)
    }
}
