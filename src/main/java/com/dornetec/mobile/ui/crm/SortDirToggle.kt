/*
 * Exposes the view model's sort direction toggle as a no-argument callback.
 */
package com.dornetec.mobile.ui.crm

import com.dornetec.mobile.ui.lists.ProspectsViewModel

class SortDirToggle(private val viewModel: ProspectsViewModel) : () -> Unit {
    override operator fun invoke() {
        viewModel.toggleSortDir()
    }
}
