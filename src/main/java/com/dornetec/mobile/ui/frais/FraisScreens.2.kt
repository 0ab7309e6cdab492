package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.network.Trip
import com.dornetec.mobile.ui.common.ListControls
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.ui.common.PendingBanner
import com.dornetec.mobile.ui.common.YearDropdown
import com.dornetec.mobile.ui.common.availableYears
import com.dornetec.mobile.ui.lists.TripsViewModel

@Composable
fun TripsListBody(
    onOpen: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: TripsViewModel = viewModel(),
) {
    // These flows are collected only while the lifecycle is at least STARTED; in the background
    // the last values stay shown.
    val visible by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    val sortAsc by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()
    val year by model.year.collectAsStateWithLifecycle()
    // Remembered so one lambda instance survives recompositions instead of a new one being built
    // on every pass.
    val dateOf = remember { { t: Trip -> t.date } }
    val years = availableYears(visible, year, dateOf)
    Column(Modifier.fillMaxSize()) {
        OfflineBanner(offlineSince)
        PendingBanner()
        ListControls(
            query = query,
            onQueryChange = remember(model) { model::onQueryChange },
            hint = "Rechercher un deplacement\u2026",
            sortKey = sortKey,
            sortOptions = model.sortOptions(),
            onSortChange = remember(model) { model::onSortChange },
            sortAsc = sortAsc,
            onToggleDir = remember(model) { model::toggleSortDir },
            extra = {
                YearDropdown(year, years, remember(model) { model::onYearChange })
            },
        )
        // Remembered with model as key, so a different view model gets a new refresh callback
        // instead of a stale one.
        PullToRefreshBox(refreshing, onRefresh = remember(model) { { model.load() } }, modifier = Modifier.fillMaxSize()) {
            // The box's own scope is passed on as this, so the helper can use it outside the
            // lambda.
            pullRefreshContent(onOpenSettings, model, visible, year, onOpen, this)
        }
    }
}

/** "De → À" route label; stops that are missing or blank are simply left out. */
private fun trajet(from: String?, to: String?): String =
    listOfNotNull(from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        .joinToString("  \u2192  ")
