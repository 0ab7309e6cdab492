package com.dornetec.mobile.ui.proprietaires

import com.dornetec.mobile.data.WriteRepository

/**
 * Deletes the owner with the given id through the repository.
 */
internal suspend fun removeOwner(
    repository: WriteRepository,
    id: Int
): Result<Unit> = repository.deleteOwner(id)
