/*
 * Exposes the view model's sort change as a plain string callback function.
 */
package com.dornetec.mobile.ui.crm

import com.dornetec.mobile.ui.lists.ProspectsViewModel

class SortChangeHandler(private val viewModel: ProspectsViewModel) : (String) -> Unit {
    override operator fun invoke(sort: String) {
        viewModel.onSortChange(sort)
    }
}
