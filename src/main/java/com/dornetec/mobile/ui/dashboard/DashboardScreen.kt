/*
 * Renders the dashboard screen from three view-model flows: the screen state, a refreshing flag
 * and an offline-since value. DashboardScreen shows one of three things: a loading spinner, an
 * error panel with retry and server-change actions, or DashboardContent, which lays out KPI
 * sections and an optional annual table. Pull-to-refresh and the retry button both call
 * model.load(), so every reload goes through the view model. The private helpers Section, KpiRow,
 * KpiCard, AnnualTable and AnnualRowView hold no state and receive display strings or numbers,
 * with money formatted through formatEuro.
 */
package com.dornetec.mobile.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.network.AnnualRow
import com.dornetec.mobile.network.Kpis
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.util.formatEuro

/**
 * The opt-in is required because PullToRefreshBox is an experimental Material 3 API. The model
 * parameter defaults to viewModel(), so a caller may pass its own instance instead.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    onOpenSettings: () -> Unit,
    model: DashboardViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new emission recomposes the readers of that value.
    val state by model.state.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            CockpitTopBar(
                title = "Tableau de bord",
                actions = {
                    IconButton(onClick = onOpenSettings) {
                        Icon(Icons.Outlined.Settings, contentDescription = "Serveur")
                    }
                },
            )
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { model.load() },
            modifier = Modifier.fillMaxSize().padding(padding),
        ) {
            // The banner sits above the state content inside the refresh box, so it is shown in
            // the loading, error and success states alike.
            Column(Modifier.fillMaxSize()) {
                OfflineBanner(offlineSince)
                // Copying state into s lets each branch smart-cast to its DashboardState subtype,
                // which a delegated property cannot do.
                when (val s = state) {
                    is DashboardState.Loading -> CenterBox { CircularProgressIndicator() }

                    is DashboardState.Error -> CenterBox {
                        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(s.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 24.dp), textAlign = TextAlign.Center)
                            // Retry uses the same load() as pull-to-refresh, and the text button
                            // below offers the settings route as a second way out of the error.
                            Button(onClick = { model.load() }) { Text("Réessayer") }
                            TextButton(onClick = onOpenSettings) { Text("Changer de serveur") }
                        }
                    }

                    is DashboardState.Success -> DashboardContent(s.kpis, s.annual, s.user)
                }
            }
        }
    }
}

@Composable
private fun DashboardContent(kpis: Kpis, annual: List<AnnualRow>, user: String?) {
    // Margin is rounded to a whole percent; for example, benefice 1250.0 over CA 5000.0 gives 0.25
    // × 100 = 25. A CA of exactly zero yields 0 instead of dividing by zero, and a negative profit
    // gives a negative margin.
    val pct = if (kpis.caMois == 0.0) 0 else Math.round((kpis.beneficeMois / kpis.caMois) * 100).toInt()
    // The year comes from the device clock at composition time, not from the loaded data, and it
    // only labels section titles and subtitles.
    val year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The connected-user line appears only when the success state carries a non-null user.
        if (user != null) {
            Text("Connecte : $user", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.secondary)
        }

        // Bloc "CA du mois"
        Section(title = kpis.moisLabel.ifBlank { "Ce mois" }) {
            KpiRow(
                KpiItem("CA du mois", formatEuro(kpis.caMois), highlight = true),
                KpiItem("Depenses du mois", formatEuro(kpis.depensesMois)),
            )
            KpiRow(
                KpiItem("Benefice du mois", formatEuro(kpis.beneficeMois), highlight = true, sub = "marge $pct %"),
                KpiItem("Biens actifs", kpis.nbBiens.toString(), sub = "${kpis.nbProprietaires} proprietaires"),
            )
        }

        // Tableau annuel (Mois / CA / Dep. / Benef. + ligne Total)
        if (annual.isNotEmpty()) {
            // The whole annual section, title included, is left out when the list is empty.
            Section(title = "Tableau de bord $year") { AnnualTable(annual) }
        }

        // This block repeats the asset and owner counts from the monthly block and pairs them with
        // average profit per lot and per owner.
        Section(title = "Portefeuille") {
            KpiRow(
                KpiItem("Biens actifs", kpis.nbBiens.toString()),
                KpiItem("Proprietaires", kpis.nbProprietaires.toString()),
            )
            KpiRow(
                KpiItem("Benefice moyen / lot", formatEuro(kpis.beneficeMoyenLot), sub = "par mois ($year)"),
                KpiItem("Benefice moyen / proprio", formatEuro(kpis.beneficeMoyenProprio), sub = "par mois ($year)"),
            )
        }
    }
}

@Composable
private fun AnnualTable(annual: List<AnnualRow>) {
    // A header row comes first, then one row per AnnualRow in list order. Rows flagged isTotal
    // render bold like the header.
    Card(Modifier.fillMaxWidth(), elevation = CardDefaults.cardElevation(2.dp)) {
        Column(Modifier.padding(vertical = 6.dp)) {
            AnnualRowView("Mois", "CA", "Dep.", "Benef.", header = true)
            annual.forEach { r ->
                AnnualRowView(r.periode, formatEuro(r.caTotal), formatEuro(r.depenses), formatEuro(r.benefice), total = r.isTotal, negativeBenef = r.benefice < 0)
            }
        }
    }
}

@Composable
private fun AnnualRowView(periode: String, ca: String, dep: String, benef: String, header: Boolean = false, total: Boolean = false, negativeBenef: Boolean = false) {
    // Header and total rows share bold weight and a neutral profit colour. Only ordinary rows
    // colour the profit with the error colour when negative and with primary otherwise.
    val weight = if (header || total) FontWeight.Bold else FontWeight.Normal
    val style = MaterialTheme.typography.bodySmall
    val benefColor = when {
        header || total -> MaterialTheme.colorScheme.onSurface
        negativeBenef -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.primary
    }
    // Weights of 1.1 : 1 : 1 : 1 give the period column about 27% of the row width (1.1 / 4.1) and
    // each amount column about 24%. The amounts are end-aligned so the figures line up.
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 3.dp)) {
        Text(periode, style = style, fontWeight = weight, modifier = Modifier.weight(1.1f))
        Text(ca, style = style, fontWeight = weight, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
        Text(dep, style = style, fontWeight = weight, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
        Text(benef, style = style, fontWeight = weight, modifier = Modifier.weight(1f), textAlign = TextAlign.End, color = benefColor)
    }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
        content()
    }
}

@Composable
private fun KpiRow(left: KpiItem, right: KpiItem) {
    // Both cards get weight 1f, so each half has the same width whatever its content.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        KpiCard(left, Modifier.weight(1f))
        KpiCard(right, Modifier.weight(1f))
    }
}

@Composable
private fun KpiCard(item: KpiItem, modifier: Modifier = Modifier) {
    // A blank label draws an empty Box with the same modifier. The slot keeps its weighted half,
    // so the partner card does not stretch.
    if (item.label.isBlank()) { Box(modifier); return }
    // The highlight flag switches the container to primaryContainer, and the texts below switch to
    // onPrimaryContainer to match.
    Card(
        modifier,
        colors = CardDefaults.cardColors(
            containerColor = if (item.highlight) MaterialTheme.colorScheme.primaryContainer
                             else MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(2.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(item.label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(
                item.value,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = if (item.highlight) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            )
            // The subtitle line is drawn only when sub is non-null.
            item.sub?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = if (item.highlight) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
private fun CenterBox(content: @Composable () -> Unit) {
    // Fills all the available space and centres its content; it is used for both the spinner and
    // the error panel.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}
