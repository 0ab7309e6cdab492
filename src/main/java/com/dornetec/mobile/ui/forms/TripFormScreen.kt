/*
 * Screen to create or edit a trip. Its form comes from the cached trip when editing, otherwise
 * from a preset left by the map, otherwise empty. The vehicle, property, owner and prospect lists
 * show cached values at once and are then refreshed from the repository. The chosen trip type
 * shows the matching target picker, whose choice also fills the arrival address. Distance is
 * computed on demand, and saving runs the create or update action through submit.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.TripForm
import com.dornetec.mobile.network.Vehicle
import com.dornetec.mobile.network.fullAddress
import com.dornetec.mobile.ui.map.TripPreset
import kotlinx.coroutines.launch

/**
 * Création / modification d'un déplacement. Un déplacement lancé depuis la carte arrive par
 * [TripPreset.pending] (consommé à l'ouverture).
 */
@Composable
fun TripFormScreen(
    tripId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    model: WriteViewModel = viewModel(),
) {
    val form = remember {
        // The preset is read and cleared inside remember, so it is taken only on the first
        // composition and a later form does not pick it up again. It is cleared even when editing,
        // where the cached trip takes precedence.
        val preset = TripPreset.pending.also { TripPreset.pending = null }
        mutableStateOf(
            tripId?.let { Cache.trip(it) }?.let { TripForm.from(it) }
                ?: preset?.let { p ->
                    TripForm(
                        tripType = TripForm.typeOf(p.toPropertyId, p.ownerId, p.prospectId),
                        toAddress = p.toAddress, toPropertyId = p.toPropertyId, ownerId = p.ownerId, prospectId = p.prospectId,
                    )
                }
                ?: TripForm()
        )
    }
    val f = form.value
    // Kept as a MutableState object so tripDistanceAction receives the holder itself and can
    // change what the button shows.
    val calculating = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var vehicles by remember { mutableStateOf(Cache.vehicles) }
    var biens by remember { mutableStateOf(Cache.biens) }
    var owners by remember { mutableStateOf(Cache.owners) }
    var prospects by remember { mutableStateOf(Cache.prospects) }
    // The refreshes run one after another, and each failure keeps the list already shown.
    LaunchedEffect(Unit) {
        vehicles = runCatching { model.repo.vehicles() }.getOrDefault(vehicles)
        // Only a new trip whose initial form has no vehicle gets the first vehicle with isPrimary
        // == 1 from the refreshed list.
        if (tripId == null && f.vehicleId == null) vehicles.firstOrNull { it.isPrimary == 1 }?.let { form.value = form.value.copy(vehicleId = it.id) }
        biens = runCatching { model.repo.biens() }.getOrDefault(biens)
        owners = runCatching { model.repo.owners() }.getOrDefault(owners)
        prospects = runCatching { model.repo.prospects() }.getOrDefault(prospects)
    }

    FormScaffold(
        if (tripId == null) "Nouveau deplacement" else "Modifier le deplacement", onBack, model, onSaved,
        onSave = { model.submit { if (tripId == null) tripCreateAction(this, form) else tripUpdateAction(this, tripId, form) } },
    ) {
        FormTextField("Date (AAAA-MM-JJ)", f.date, { form.value = f.copy(date = it) })
        ChoiceField("Type", Constants.TRIP_TYPES, f.tripType, Constants::tripTypeLabel) { form.value = f.copy(tripType = it) }
        // La cible du type choisi ; son adresse devient l'arrivée.
        when (f.tripType) {
            "Bien" -> ChoiceField("Bien", biens, biens.firstOrNull { it.id == f.toPropertyId }, { it.name }) {
                // Selecting a property stores its id and sets the arrival to its address joined by
                // fullAddress; the arrival field stays editable afterwards. A target id that is
                // not in the list shows as a dash.
                form.value = f.copy(toPropertyId = it.id, toAddress = fullAddress(it.address, it.postalCode, it.city))
            }
            "Proprietaire" -> ChoiceField("Proprietaire", owners, owners.firstOrNull { it.id == f.ownerId }, { it.displayName }) {
                form.value = f.copy(ownerId = it.id, toAddress = it.fullAddress)
            }
            "Prospect" -> ChoiceField("Prospect", prospects, prospects.firstOrNull { it.id == f.prospectId }, { it.displayName }) {
                form.value = f.copy(prospectId = it.id, toAddress = it.fullAddress)
            }
        }
        FormTextField("Depart", f.fromAddress, { form.value = f.copy(fromAddress = it) })
        FormTextField("Arrivee", f.toAddress, { form.value = f.copy(toAddress = it) })
        // Disabled while a calculation runs. The coroutine belongs to the screen's scope, which is
        // cancelled when the screen leaves composition.
        OutlinedButton(onClick = { scope.launch { tripDistanceAction(model, calculating, form) } }, enabled = !calculating.value) {
            Text(if (calculating.value) "Calcul…" else "Calculer la distance")
        }
        FormTextField("Distance (km)", f.distanceKm, { form.value = f.copy(distanceKm = it) }, KeyboardType.Decimal)
        ChoiceField("Vehicule", vehicles, vehicles.firstOrNull { it.id == f.vehicleId }, Vehicle::name) { form.value = f.copy(vehicleId = it.id) }
        SwitchField("Aller-retour", f.roundTrip) { form.value = f.copy(roundTrip = it) }
        FormTextField("Motif", f.motif, { form.value = f.copy(motif = it) })
        FormTextField("Commentaire", f.comment, { form.value = f.copy(comment = it) }, singleLine = false)
    }
}
