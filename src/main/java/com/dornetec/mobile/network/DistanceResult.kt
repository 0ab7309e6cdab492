/*
 * Serializable distance holding nullable km and a source label that defaults to "manual" when the
 * field is absent.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class DistanceResult(
    val km: Double? = null,
    val source: String = "manual",
)
