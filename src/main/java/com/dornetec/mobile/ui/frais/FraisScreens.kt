package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FraisScreen(
    onOpenSettings: () -> Unit,
    onOpenTrip: (Int) -> Unit,
    onOpenReceipt: (Int) -> Unit,
    onCreateTrip: () -> Unit,
    onCreateReceipt: () -> Unit,
) {
    // This is saveable, so the chosen tab survives configuration changes. 0 is trips and 1 is
    // receipts.
    var tab by rememberSaveable { mutableStateOf(0) }

    // Pré-sélectionne l'onglet demandé via FraisNav, une fois.
    val requested by FraisNav.tab.collectAsStateWithLifecycle()
    LaunchedEffect(requested) {
        // The effect re-runs whenever the requested value changes, and null leaves the tab alone.
        // The tab is set before consume() so that the request is not lost before it is applied.
        requested?.let { tab = it; FraisNav.consume() }
    }

    // The add button creates whatever the current tab lists.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Frais") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { if (tab == 0) onCreateTrip() else onCreateReceipt() }) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = if (tab == 0) "Nouveau deplacement" else "Nouveau frais",
                )
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.primaryContainer) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Deplacements") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Frais / justificatifs") })
            }
            // Only 0 selects trips. Every other value shows receipts, the same test the button and
            // its label use.
            when (tab) {
                0 -> TripsListBody(onOpenTrip, onOpenSettings)
                else -> ReceiptsListBody(onOpenReceipt, onOpenSettings)
            }
        }
    }
}
