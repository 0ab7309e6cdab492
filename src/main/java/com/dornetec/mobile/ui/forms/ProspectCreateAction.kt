/*
 * Sends the prospect form's current value to the repository's create call.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.ProspectForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun prospectCreateAction(
    repository: WriteRepository,
    formState: MutableState<ProspectForm>,
): Result<Unit> {
    // The form is read once here, so edits made while the call suspends are not sent.
    return repository.createProspect(formState.value)
}
