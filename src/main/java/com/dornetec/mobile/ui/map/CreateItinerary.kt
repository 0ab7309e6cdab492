/*
 * Sends the itinerary built from the form state to the repository for creation, then reports the
 * result through a snackbar or the status text and clears the busy flag.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dornetec.mobile.network.CreatedResult

internal suspend fun createItinerary(
    model: ItineraireViewModel,
    date: MutableState<String>,
    startAddress: MutableState<String>,
    returnToStart: MutableState<Boolean>,
    motif: MutableState<String>,
    vehicleId: MutableState<Int>,
    stops: SnapshotStateList<Stop>,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        model.repo.createItinerary(
            itineraryRequestBody(date, startAddress, returnToStart, motif, vehicleId, stops),
        )
    }.onSuccess { r: CreatedResult ->
        if (r.created > 0) {
            // showSnackbar suspends until the message is dismissed, so onBack runs only after
            // that; created = 3 shows "3 déplacement(s) créé(s)".
            snackbar.showSnackbar("${r.created} déplacement(s) créé(s)")
            onBack()
        } else {
            // A count of zero or less with no error text falls back to a fixed message.
            status.value = r.error ?: "Rien créé."
        }
    }.onFailure { status.value = "Erreur : ${it.message ?: ""}" }
    // Reached after both the success and failure branches, so the busy flag is cleared either way.
    busy.value = false
}
