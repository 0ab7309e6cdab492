/*
 * Sends the bien form's current value to the repository's create call.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.BienForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun bienCreateAction(
    repository: WriteRepository,
    formState: MutableState<BienForm>,
): Result<Unit> {
    // The form is read once as the call starts, so later edits are not sent.
    return repository.createBien(formState.value)
}
