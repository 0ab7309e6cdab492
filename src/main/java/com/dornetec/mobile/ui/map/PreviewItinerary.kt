/*
 * Requests a preview of the itinerary from the same form state that creation uses, and stores the
 * result for display.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dornetec.mobile.network.ItineraryPreview

internal suspend fun previewItinerary(
    model: ItineraireViewModel,
    date: MutableState<String>,
    startAddress: MutableState<String>,
    returnToStart: MutableState<Boolean>,
    motif: MutableState<String>,
    vehicleId: MutableState<Int>,
    stops: SnapshotStateList<Stop>,
    preview: MutableState<ItineraryPreview?>,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        model.repo.previewItinerary(
            itineraryRequestBody(date, startAddress, returnToStart, motif, vehicleId, stops),
        )
    }.onSuccess {
        preview.value = it
        // Clearing the status removes any earlier error message once a preview arrives.
        status.value = null
    }.onFailure { status.value = "Calcul impossible : ${it.message ?: ""}" }
    // Runs after either outcome; if the request fails, the earlier preview stays in place beside
    // the error text.
    busy.value = false
}
