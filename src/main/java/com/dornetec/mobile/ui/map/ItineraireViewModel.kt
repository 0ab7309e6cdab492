/*
 * Loads map pins and then vehicles once, when the view model is created, and exposes each as a
 * Compose state list that starts empty.
 */
package com.dornetec.mobile.ui.map

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.WriteRepository
import com.dornetec.mobile.network.MapPin
import com.dornetec.mobile.network.Vehicle
import kotlinx.coroutines.launch

class ItineraireViewModel(app: Application) : AndroidViewModel(app) {
    val repo = WriteRepository(app)
    var pins by mutableStateOf<List<MapPin>>(emptyList())
    var vehicles by mutableStateOf<List<Vehicle>>(emptyList())

    init {
        viewModelScope.launch {
            // Each fetch is wrapped on its own. If the pin request fails, pins stays empty, no
            // error is shown, and the vehicle request still runs afterwards.
            runCatching { repo.mapPoints() }.onSuccess { pins = it }
            runCatching { repo.vehicles() }.onSuccess { vehicles = it }
        }
    }
}
