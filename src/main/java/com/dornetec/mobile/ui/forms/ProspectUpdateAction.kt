/*
 * Sends the prospect form's current value to the repository's update call for one id.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.ProspectForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun prospectUpdateAction(
    repository: WriteRepository,
    id: Int,
    formState: MutableState<ProspectForm>,
): Result<Unit> {
    // The id is passed through unchecked, and the repository's Result is returned as is.
    return repository.updateProspect(id, formState.value)
}
