package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.DetailRow
import com.dornetec.mobile.ui.forms.WriteViewModel

/** Detail d'un deplacement : lecture + modifier (reprise prefill) / supprimer (confirm). */
@Composable
fun TripDetailScreen(
    tripId: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onAddReceipt: (Int) -> Unit,
    model: WriteViewModel = viewModel(),
) {
    // Read from Cache on each recomposition; null means the trip is not there, which shows the
    // not-found message and hides edit and delete.
    val trip = Cache.trip(tripId)
    var showConfirm by remember { mutableStateOf(false) }
    val done by model.done.collectAsStateWithLifecycle()
    // Leave the screen once the deletion has gone through.
    LaunchedEffect(done) {
        // The effect is keyed on done, so it runs again only when the flag changes, and navigates
        // away only when it is true.
        if (done) onDeleted()
    }
    Scaffold(
        topBar = {
            CockpitTopBar(
                trip?.date ?: "Deplacement",
                {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
            ) {
                // Edit and delete are offered only for a trip that exists, so deleteTrip is never
                // asked for an id the cache does not hold.
                if (trip != null) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, contentDescription = "Modifier")
                    }
                    IconButton(onClick = { showConfirm = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "Supprimer")
                    }
                }
            }
        },
    ) { padding ->
        if (trip == null) {
            Text("Deplacement introuvable.", Modifier.padding(padding).padding(24.dp))
            // Skips the detail column, leaving only the message inside the scaffold padding.
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // A round trip counts the distance twice.
            val distance = trip.distanceKm?.let { if (trip.roundTrip == 1) it * 2 else it }
            DetailRow("Destination", trip.destinationLabel)
            DetailRow("Date", trip.date)
            DetailRow("Depart", trip.fromAddress)
            DetailRow("Arrivee", trip.toAddress)
            // roundTrip is an integer flag: only 1 means a round trip, any other value shows
            // "Non".
            DetailRow("Aller-retour", if (trip.roundTrip == 1) "Oui" else "Non")
            // With distanceKm 12 and roundTrip 1 this shows "24 km"; a null distance passes null.
            DetailRow("Distance", distance?.let { "$it km" })
            DetailRow("Vehicule", trip.vehicleName)
            DetailRow("Motif", trip.motif)
            DetailRow("Commentaire", trip.comment)
            OutlinedButton(
                onClick = { onAddReceipt(tripId) },
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text("Ajouter un justificatif")
            }
        }
    }
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    model.submit { deleteTrip(tripId) }
                }) {
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Supprimer le deplacement ?") },
            text = { Text("Cette action est definitive.") },
        )
    }
}
