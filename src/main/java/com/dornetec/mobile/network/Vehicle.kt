/*
 * Holds one vehicle decoded by kotlinx.serialization, mapping snake_case JSON keys and defaulting
 * any absent field.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isPrimary is an Int flag, zero when missing.
 */
@Serializable
data class Vehicle(
    val id: Int = 0,
    val name: String = "",
    val plate: String? = null,
    // puissance fiscale (CV)
    @SerialName("fiscal_power") val fiscalPower: Int? = null,
    @SerialName("is_primary") val isPrimary: Int = 0,
)
