/*
 * Route preview decoded with kotlinx.serialization: its legs, the total distance read from the
 * total_km key, and optional geometry held as nested lists of numbers.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ItineraryPreview(
    val legs: List<ItineraryLeg> = emptyList(),
    @SerialName("total_km") val totalKm: Double = 0.0,
    val geometry: List<List<Double>>? = null,
)
