/*
 * Sends the bien form's current value to the repository's update call for one id.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.BienForm
import com.dornetec.mobile.data.WriteRepository

internal suspend fun bienUpdateAction(
    repository: WriteRepository,
    id: Int,
    formState: MutableState<BienForm>,
): Result<Unit> {
    // The id is passed through unchecked, and the repository's Result is returned as is.
    return repository.updateBien(id, formState.value)
}
