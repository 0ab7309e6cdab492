/*
 * Deletes a trip by id through the repository and returns its Result unchanged.
 */
package com.dornetec.mobile.ui.frais

import com.dornetec.mobile.data.WriteRepository

internal suspend fun tripDelete(repository: WriteRepository, id: Int): Result<Unit> = repository.deleteTrip(id)
