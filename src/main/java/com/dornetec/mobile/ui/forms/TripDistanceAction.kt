package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.TripForm

/**
 * Flags the lookup while it runs; a null distance leaves the form's distance field unchanged.
 */
internal suspend fun tripDistanceAction(
    vm: WriteViewModel,
    calculatingState: MutableState<Boolean>,
    formState: MutableState<TripForm>,
) {
    calculatingState.value = true
    val distance = vm.repo.distance(formState.value.fromAddress, formState.value.toAddress)
    calculatingState.value = false
    // The form is read again here since it may have changed while the distance was computed
    if (distance != null) formState.value = formState.value.copy(distanceKm = distance.toString())
}
