/*
 * Wraps the view model's query update as a plain string callback function.
 */
package com.dornetec.mobile.ui.crm

import com.dornetec.mobile.ui.lists.ProspectsViewModel

class QueryChangeHandler(private val viewModel: ProspectsViewModel) : (String) -> Unit {
    override operator fun invoke(query: String) {
        viewModel.onQueryChange(query)
    }
}
