/*
 * Pauses the wrapped osmdroid map view when the enclosing Compose effect is disposed.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.runtime.DisposableEffectResult
import org.osmdroid.views.MapView

class MapViewDisposable(
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() { mapView.onPause() }
}
