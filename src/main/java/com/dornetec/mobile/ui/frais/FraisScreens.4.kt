package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.ui.common.ListControls
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.ui.common.PendingBanner
import com.dornetec.mobile.ui.common.YearDropdown
import com.dornetec.mobile.ui.common.availableYears
import com.dornetec.mobile.ui.lists.ReceiptsViewModel

/**
 * Corps de la liste des frais. N’affiche ni bouton retour, ni barre haute,
 * ni FAB. L’état (liste, fraîcheur, requête) et le chargement sont gérés
 * par le [ReceiptsViewModel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptsListBody(
    onOpen: (id: Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: ReceiptsViewModel = viewModel(),
) {
    val state by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    // sortAsc is a flag that toggleSortDir flips; it is passed to ListControls as sortDir.
    val sortDir by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()
    // Sélecteur d'année : années disponibles d'après la date des frais.
    val year by model.year.collectAsStateWithLifecycle()
    // Years come from the same visible list that is displayed, with the selected year passed in
    // too; this runs again on every recomposition because it is not remembered.
    val availableYears = availableYears(state, year) { it.date }
    Column(Modifier.fillMaxSize()) {
        // Both banners sit outside PullToRefreshBox, so they stay above the controls and outside
        // the pull-to-refresh area.
        OfflineBanner(offlineSince)
        PendingBanner()
        // Barre de contrôle : recherche, tri et filtre année.
        ListControls(
            query = query,
            onQueryChange = { q -> model.onQueryChange(q) },
            placeholder = "Rechercher un frais…",
            sortKey = sortKey,
            sortOptions = model.sortOptions(),
            onSortChange = { k -> model.onSortChange(k) },
            sortDir = sortDir,
            onToggleDir = { model.toggleSortDir() },
        ) {
            YearDropdown(year, availableYears) { model.setYear(it) }
        }
        // The spinner follows model.refreshing rather than local state, so it shows any load the
        // view model runs, not only ones started by a pull.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { model.load() },
            modifier = Modifier.fillMaxSize(),
        ) { ReceiptsListContent(onOpenSettings, model, state, year, onOpen) }
    }
}
