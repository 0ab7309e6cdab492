/*
 * Shows pins from MapViewModel on an osmdroid map, with a spinner while loading and an error panel
 * offering retry or settings. Tapping a marker stores its pin in local `selected` state, which
 * opens a dialog listing that pin's items. Each item row can open a bien, call, email, route to
 * the pin's address or start a trip. Opening a bien may first fill Cache through WriteRepository.
 * Starting a trip writes TripPreset.pending before calling onAddDeplacement, so the preset travels
 * through that shared object rather than through the callback.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.WriteRepository
import com.dornetec.mobile.network.MapItem
import com.dornetec.mobile.network.MapPin
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.ErrorActions
import com.dornetec.mobile.util.Actions
import kotlinx.coroutines.launch
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/** Carte des biens, propriétaires et prospects ; un point montre ses éléments et leurs actions. */
@Composable
fun MapScreen(
    onOpenSettings: () -> Unit,
    onOpenBien: (Int) -> Unit,
    onAddDeplacement: () -> Unit,
    onOpenItineraire: () -> Unit,
    model: MapViewModel = viewModel(),
) {
    // Collected with the lifecycle, so updates pause while the screen is below STARTED; each new
    // MapState recomposes the `when` below.
    val state by model.state.collectAsStateWithLifecycle()
    // Plain `remember` means the selection does not survive a configuration change; null means no
    // dialog is shown.
    var selected by remember { mutableStateOf<MapPin?>(null) }
    Scaffold(topBar = {
        CockpitTopBar("Carte", actions = {
            TextButton(onClick = onOpenItineraire) { ComposableSingletons.carIcon(); ComposableSingletons.routeText() }
            IconButton(onClick = onOpenSettings, content = ComposableSingletons.settingsIcon)
        })
    }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            // Binding to `s` lets the smart cast reach `message` and `pins`, which reading the
            // delegated `state` directly would not allow.
            when (val s = state) {
                MapState.Loading -> CircularProgressIndicator()
                is MapState.Error -> ErrorActions(s.message, model::load, onOpenSettings,
                    { Text("Reessayer") }, { Text("Ouvrir les Reglages") })
                is MapState.Success -> PinsMap(s.pins) { selected = it }
            }
        }
    }
    // The dialog sits outside the Scaffold, so it draws over the map. Both dismissing it and
    // pressing "Fermer" reset the selection to null.
    selected?.let { pin ->
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = { TextButton(onClick = { selected = null }) { Text("Fermer") } },
            title = { Text(pin.address.ifBlank { "Point" }) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Each callback clears the selection before navigating, so the dialog is gone
                    // when the next screen shows.
                    pin.items.forEach { item ->
                        PinItem(pin, item, onOpenBien = { selected = null; onOpenBien(it) }, onNewTrip = { selected = null; onAddDeplacement() })
                    }
                }
            },
        )
    }
}

/**
 * Hosts one MapView for the composable's lifetime and rebuilds its markers from `pins` on every
 * update pass.
 */
@Composable
private fun PinsMap(pins: List<MapPin>, onPinClick: (MapPin) -> Unit) {
    val context = LocalContext.current
    // Created once and remembered, so zoom 11 applies only at creation and the view keeps its
    // state across recompositions.
    val mapView = remember {
        MapView(context).apply {
            setMultiTouchControls(true)
            controller.setZoom(11.0)
        }
    }
    // Keyed on the remembered view, so the effect runs once: it resumes the map on entry, and
    // MapViewDisposable's dispose runs when the composable leaves.
    DisposableEffect(mapView) {
        mapView.onResume()
        MapViewDisposable(mapView)
    }
    // The update block first removes only Marker overlays, so repeated updates do not stack
    // duplicate markers and any other overlays stay.
    AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize()) { map ->
        map.overlays.removeAll { it is Marker }
        // One Marker per pin: three pins give three markers, each bound to its own pin in the
        // click listener.
        pins.forEach { pin ->
            map.overlays.add(Marker(map).apply {
                position = GeoPoint(pin.lat, pin.lon)
                title = pin.address
                // The icon is centred horizontally with its bottom edge on the coordinate, so the
                // marker's tip points at the place.
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                // Returning true marks the tap as handled, so the marker's default click handling
                // does not also run.
                setOnMarkerClickListener { _, _ -> onPinClick(pin); true }
            })
        }
        // Each update recentres on the first pin, without changing the zoom. An empty list leaves
        // the centre where it was.
        pins.firstOrNull()?.let { map.controller.setCenter(GeoPoint(it.lat, it.lon)) }
        // Forces a redraw so the replaced overlays show at once.
        map.invalidate()
    }
}

/** Un élément d'un point : fiche (bien), appel, e-mail, itinéraire, nouveau déplacement. */
@Composable
private fun PinItem(pin: MapPin, item: MapItem, onOpenBien: (Int) -> Unit, onNewTrip: () -> Unit) {
    val context = LocalContext.current
    // Launched coroutines belong to this item's composition and are cancelled if it leaves
    // composition first.
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(item.name, fontWeight = FontWeight.Bold)
        if (item.owner.isNotBlank()) Text(item.owner, style = MaterialTheme.typography.bodySmall)
        Row {
            // Only items typed "bien" get a details button; owners and prospects have no detail
            // route here.
            if (item.type == "bien") TextButton(onClick = {
                // La fiche lit le cache des biens : chargé ici s'il ne contient pas encore ce bien.
                scope.launch {
                    // Any failure of the load is swallowed by runCatching, and onOpenBien still
                    // runs with the same id.
                    if (Cache.bien(item.id) == null) runCatching { WriteRepository(context).biens() }
                    onOpenBien(item.id)
                }
            }, content = ComposableSingletons.openDetailsButtonContent)
            // A blank phone or email hides its button rather than showing a dead action.
            if (item.phone.isNotBlank()) TextButton(onClick = { Actions.call(context, item.phone) }, content = ComposableSingletons.callButtonContent)
            if (item.email.isNotBlank()) TextButton(onClick = { Actions.email(context, item.email) }, content = ComposableSingletons.emailButtonContent)
        }
        Row {
            // Routing uses the pin's address, shared by all items at that point.
            TextButton(onClick = { Actions.maps(context, pin.address) }, content = ComposableSingletons.routeButtonContent)
            // At most one id is set, picked by item.type. A "prospect" item with id 7 gives
            // prospectId 7 and null property and owner ids; any other type leaves all three null.
            TextButton(onClick = {
                TripPreset.pending = TripPreset.Preset(
                    toAddress = pin.address,
                    toPropertyId = item.id.takeIf { item.type == "bien" },
                    ownerId = item.id.takeIf { item.type == "proprietaire" },
                    prospectId = item.id.takeIf { item.type == "prospect" },
                )
                onNewTrip()
            }, content = ComposableSingletons.newTripButtonContent)
        }
    }
}
