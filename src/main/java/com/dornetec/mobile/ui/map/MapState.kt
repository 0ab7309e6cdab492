/*
 * Models the map screen as exactly one of: loading, loaded pins, or an error message.
 */
package com.dornetec.mobile.ui.map

import com.dornetec.mobile.network.MapPin

sealed interface MapState {
    data object Loading : MapState
    data class Success(val pins: List<MapPin>) : MapState
    data class Error(val message: String) : MapState
}
