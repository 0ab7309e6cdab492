/*
 * Exposes a TripsViewModel's onYearChange as a plain year callback.
 */
package com.dornetec.mobile.ui.frais

import com.dornetec.mobile.ui.lists.TripsViewModel

internal fun tripsYearChange(viewModel: TripsViewModel): (Int) -> Unit = viewModel::onYearChange
