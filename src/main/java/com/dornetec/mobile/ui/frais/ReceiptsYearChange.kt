/*
 * Exposes a ReceiptsViewModel's onYearChange as a plain year callback.
 */
package com.dornetec.mobile.ui.frais

import com.dornetec.mobile.ui.lists.ReceiptsViewModel

internal fun receiptsYearChange(viewModel: ReceiptsViewModel): (Int) -> Unit = viewModel::onYearChange
