/*
 * Serializable map pin with coordinates, kind, address and items, each with a default so that
 * missing keys still decode.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class MapPin(
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val kind: String = "",
    val address: String = "",
    val items: List<MapItem> = emptyList(),
)
