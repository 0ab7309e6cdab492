/*
 * Sets a receipt's status string by id through the repository and passes back its Result.
 */
package com.dornetec.mobile.ui.frais

import com.dornetec.mobile.data.WriteRepository

internal suspend fun receiptStatusUpdate(repository: WriteRepository, id: Int, s: String): Result<Unit> =
    repository.setReceiptStatus(id, s)
