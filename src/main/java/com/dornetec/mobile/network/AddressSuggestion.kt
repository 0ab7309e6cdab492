/*
 * Serializable suggestion record; every field has a default, so JSON without a key still decodes,
 * and postalCode is read from postal_code.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddressSuggestion(
    val label: String = "",
    val address: String = "",
    @SerialName("postal_code") val postalCode: String = "",
    val city: String = "",
)
