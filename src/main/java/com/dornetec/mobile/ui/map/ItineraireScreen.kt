/*
 * Route-planning screen: the user sets a date, a departure, an ordered list of stops, a default
 * motif, a vehicle and whether to return, then asks for a preview or creates the trips. Screen
 * state lives in remembered MutableState holders and a SnapshotStateList. These are passed as
 * holders to helpers such as previewItinerary, createItinerary and fetchAddressSuggestions, so
 * those helpers can read and update them from coroutines. itineraryRequestBody turns the same
 * holders into the JSON body.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.today
import com.dornetec.mobile.network.AddressSuggestion
import com.dornetec.mobile.network.ItineraryPreview
import com.dornetec.mobile.network.Vehicle
import com.dornetec.mobile.network.fullAddress
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.forms.ChoiceField
import com.dornetec.mobile.ui.forms.FormTextField
import com.dornetec.mobile.ui.forms.SwitchField
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Corps envoyé à carte/itineraire(/preview) : départ, arrêts dans l'ordre (avec leur motif),
 * véhicule (0 = aucun) et retour au départ.
 */
internal fun itineraryRequestBody(
    date: MutableState<String>,
    startAddress: MutableState<String>,
    returnToStart: MutableState<Boolean>,
    motif: MutableState<String>,
    vehicleId: MutableState<Int>,
    stops: SnapshotStateList<Stop>,
): JsonObject = buildJsonObject {
    // Text values are trimmed; the date is sent as typed, with no format check here.
    put("date", date.value.trim())
    put("start_address", startAddress.value.trim())
    put("return_to_start", returnToStart.value)
    put("motif", motif.value.trim())
    // Any id of 0 or below becomes JSON null; for example, 0 gives null and 7 gives 7.
    put("vehicle_id", vehicleId.value.takeIf { it > 0 }?.let { JsonPrimitive(it) } ?: JsonNull)
    put("stops", buildJsonArray {
        stops.forEach { s ->
            add(buildJsonObject {
                put("name", s.name); put("address", s.address)
                put("lat", s.lat); put("lon", s.lon)
                // Ids and coordinates are written as they are, with a null becoming JSON null. A
                // stop picked from the map carries at most one of the three ids.
                put("property_id", s.propertyId); put("owner_id", s.ownerId); put("prospect_id", s.prospectId)
                put("motif", s.motif.trim())
            })
        }
    })
}

/** Tournée : départ, arrêts (points de la carte ou adresses suggérées), aperçu puis création. */
@Composable
fun ItineraireScreen(onBack: () -> Unit, model: ItineraireViewModel = viewModel()) {
    val date = remember { mutableStateOf(today()) }
    val startAddress = remember { mutableStateOf(Constants.DEFAULT_DEPARTURE) }
    val returnToStart = remember { mutableStateOf(true) }
    val motif = remember { mutableStateOf("") }
    // Uses the same 0 convention as the request body; the vehicle effect below replaces it with a
    // primary vehicle when one exists.
    val vehicleId = remember { mutableStateOf(0) }
    val stops = remember { mutableStateListOf<Stop>() }
    // Holds the last preview result. It is set back to null whenever stops are added or removed or
    // the return option changes, so stale totals are not shown.
    val preview = remember { mutableStateOf<ItineraryPreview?>(null) }
    val status = remember { mutableStateOf<String?>(null) }
    // Shared by both action buttons, so only one request runs at a time.
    val busy = remember { mutableStateOf(false) }
    val suggestions = remember { mutableStateOf<List<AddressSuggestion>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Each change of query restarts the effect and cancels the pending wait. Under 3 non-blank
    // characters, the suggestions are cleared. Otherwise the search runs after 300 ms without
    // typing: for example, "ru" clears the list and "rue" searches.
    LaunchedEffect(query) {
        if (query.trim().length < 3) { suggestions.value = emptyList(); return@LaunchedEffect }
        delay(300)
        fetchAddressSuggestions(model, query, suggestions)
    }
    // Runs again when the model's vehicle list changes, and preselects the first primary vehicle
    // only while none is chosen.
    LaunchedEffect(model.vehicles) {
        if (vehicleId.value == 0) model.vehicles.firstOrNull { it.isPrimary == 1 }?.let { vehicleId.value = it.id }
    }

    Scaffold(
        topBar = {
            CockpitTopBar("Itineraire", navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
            })
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FormTextField("Date (AAAA-MM-JJ)", date.value, { date.value = it })
            FormTextField("Depart", startAddress.value, { startAddress.value = it })
            Text("Arrets (${stops.size})", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            stops.forEachIndexed { i, stop ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("${i + 1}. ${stop.name}", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // Removal uses the index from this pass, and the preview is dropped
                            // because the route changed.
                            IconButton(onClick = { stops.removeAt(i); preview.value = null }) { Icon(Icons.Filled.Delete, "Retirer l'arret") }
                        }
                        Text(stop.address, style = MaterialTheme.typography.bodySmall)
                        OutlinedTextField(stop.motif, { stop.motif = it }, Modifier.fillMaxWidth(), label = { Text("Motif de l'arret") }, singleLine = true)
                    }
                }
            }
            // A stop picked from the map is appended at the end and invalidates the preview.
            PinPicker(model) { stops.add(it); preview.value = null }
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth(), label = { Text("Ajouter une adresse") }, singleLine = true)
            // A suggestion becomes a stop named by its label, or by the built address when the
            // label is blank. Clearing query then restarts the search effect, which empties the
            // suggestion list.
            suggestions.value.forEach { s ->
                TextButton(onClick = {
                    val address = fullAddress(s.address, s.postalCode, s.city)
                    stops.add(Stop(name = s.label.ifBlank { address }, address = address))
                    query = ""; preview.value = null
                }) { Text(s.label.ifBlank { s.address }) }
            }
            FormTextField("Motif par defaut", motif.value, { motif.value = it })
            ChoiceField("Vehicule", model.vehicles, model.vehicles.firstOrNull { it.id == vehicleId.value }, Vehicle::name) {
                vehicleId.value = it.id
            }
            // Changing the return option drops the preview, since the request it came from no
            // longer matches.
            SwitchField("Retour au depart", returnToStart.value) { returnToStart.value = it; preview.value = null }
            // Each leg shows its distance, or "?" when km is null, followed by the total.
            preview.value?.let { p ->
                p.legs.forEach { leg -> Text("${leg.from} → ${leg.to} : ${leg.km?.let { "$it km" } ?: "?"}", style = MaterialTheme.typography.bodySmall) }
                Text("Total : ${p.totalKm} km", fontWeight = FontWeight.Bold)
            }
            status.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // busy is set before the coroutine starts, so a second tap cannot launch another
                // request. Both buttons also need at least one stop, and the helpers receive busy
                // and status along with the inputs.
                OutlinedButton(enabled = !busy.value && stops.isNotEmpty(), onClick = {
                    busy.value = true
                    scope.launch { previewItinerary(model, date, startAddress, returnToStart, motif, vehicleId, stops, preview, status, busy) }
                }) { Text("Apercu") }
                // Creation also receives the snackbar host and onBack.
                Button(enabled = !busy.value && stops.isNotEmpty(), onClick = {
                    busy.value = true
                    scope.launch { createItinerary(model, date, startAddress, returnToStart, motif, vehicleId, stops, snackbar, onBack, status, busy) }
                }) { Text("Creer les deplacements") }
            }
        }
    }
}

/** Ajout d'un arrêt parmi les éléments des points de la carte. */
@Composable
private fun PinPicker(model: ItineraireViewModel, onPick: (Stop) -> Unit) {
    // open only controls the dropdown; the button is disabled while the model has no pins.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, enabled = model.pins.isNotEmpty()) { Text("Ajouter un arret depuis la carte") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // There is one entry per item of every pin, so a pin with three items gives three
            // entries sharing its address and coordinates. The item type chooses which id is set:
            // "bien" sets propertyId, "proprietaire" sets ownerId, "prospect" sets prospectId, and
            // any other type leaves all three null.
            model.pins.forEach { pin ->
                pin.items.forEach { item ->
                    DropdownMenuItem(text = { Text("${item.name} (${pin.address})") }, onClick = {
                        open = false
                        onPick(Stop(
                            name = item.name, address = pin.address, lat = pin.lat, lon = pin.lon,
                            propertyId = item.id.takeIf { item.type == "bien" },
                            ownerId = item.id.takeIf { item.type == "proprietaire" },
                            prospectId = item.id.takeIf { item.type == "prospect" },
                        ))
                    })
                }
            }
        }
    }
}
