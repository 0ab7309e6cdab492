/*
 * Fetches map pins through the repository and publishes the result as a MapState flow. The flow
 * starts in Loading and is filled once at creation, and load can be called again to retry or
 * refresh.
 */
package com.dornetec.mobile.ui.map

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.WriteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MapViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = WriteRepository(app)

    private val _state = MutableStateFlow<MapState>(MapState.Loading)
    val state: StateFlow<MapState> = _state

    init { load() }

    fun load() {
        viewModelScope.launch {
            // During a refresh the pins already shown stay visible, so only a first load or a
            // retry after an error goes back to Loading.
            if (_state.value !is MapState.Success) _state.value = MapState.Loading
            try {
                val pins = repo.mapPoints()
                _state.value = MapState.Success(pins)
            } catch (e: Exception) {
                // Any failure, even one after a success, replaces the pins with a message built
                // from the exception's message, or its class name when that message is null.
                _state.value = MapState.Error(
                    "Impossible de charger la carte : ${e.message ?: e.javaClass.simpleName}"
                )
            }
        }
    }
}
