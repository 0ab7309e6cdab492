/*
 * Sends the trip form's current value to the repository's create call.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.TripForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun tripCreateAction(
    repository: WriteRepository,
    formState: MutableState<TripForm>,
): Result<Unit> {
    // The form is read once here, so edits made while the call suspends are not sent.
    return repository.createTrip(formState.value)
}
