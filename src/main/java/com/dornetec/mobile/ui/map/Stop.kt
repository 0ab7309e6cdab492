/*
 * Holds one itinerary stop: a fixed name and address, optional coordinates and related ids, and an
 * editable motif.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Une destination de l'itineraire. [motif] est observable et modifiable. */
class Stop(
    val name: String,
    val address: String,
    val lat: Double? = null,
    val lon: Double? = null,
    val propertyId: Int? = null,
    val ownerId: Int? = null,
    val prospectId: Int? = null,
    initialMotif: String = "",
) {
    /**
     * This is the only mutable property. It starts from initialMotif, which is empty by default.
     */
    var motif by mutableStateOf(initialMotif)
}
