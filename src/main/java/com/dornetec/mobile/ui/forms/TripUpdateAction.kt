/*
 * Sends the trip form's current value to the repository's update call for one id.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.TripForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun tripUpdateAction(
    repository: WriteRepository,
    id: Int,
    formState: MutableState<TripForm>,
): Result<Unit> {
    // The id and the form value are passed through, and the Result comes back unchanged.
    return repository.updateTrip(id, formState.value)
}
