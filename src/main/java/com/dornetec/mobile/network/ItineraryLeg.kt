/*
 * Serializable leg with from and to strings that default to empty and an optional km value that
 * defaults to null.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class ItineraryLeg(
    val from: String = "",
    val to: String = "",
    val km: Double? = null,
)
