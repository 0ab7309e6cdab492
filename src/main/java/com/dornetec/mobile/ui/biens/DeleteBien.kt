/*
 * Suspends on the repository's deleteBien for the given id and returns that call's result.
 */
package com.dornetec.mobile.ui.biens

import com.dornetec.mobile.data.WriteRepository

internal suspend fun deleteBien(repository: WriteRepository, id: Int) = repository.deleteBien(id)
