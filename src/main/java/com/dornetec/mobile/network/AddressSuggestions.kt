/*
 * Holds decoded address suggestions; a missing list decodes as empty.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class AddressSuggestions(
    val suggestions: List<AddressSuggestion> = emptyList(),
)
