/*
 * Looks up address suggestions for the trimmed query; a failed lookup leaves the previous
 * suggestions unchanged.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.network.AddressSuggestion

internal suspend fun fetchAddressSuggestions(
    model: ItineraireViewModel,
    query: String,
    suggestions: MutableState<List<AddressSuggestion>>,
) {
    runCatching {
        model.repo.addressSuggestions(query.trim())
    }.onSuccess {
        suggestions.value = it
    }
}
