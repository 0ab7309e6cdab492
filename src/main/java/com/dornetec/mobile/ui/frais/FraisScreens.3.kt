package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.dornetec.mobile.network.Trip
import com.dornetec.mobile.ui.common.MonthGroupedList
import com.dornetec.mobile.ui.common.PendingKindTag
import com.dornetec.mobile.ui.common.PendingOrOpenCard
import com.dornetec.mobile.ui.lists.ListState
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.ui.lists.TripsViewModel

// Pull-to-refresh content of the trips list: trips grouped by month, each card showing
// date, distance (doubled for round trips), route, motif and vehicle, plus its pending state.
@Composable
private fun BoxScope.TripsListBodyContent(
    model: TripsViewModel,
    state: State<ListState<Trip>>,
    year: State<Int>,
    onLoadMore: () -> Unit,
    onTripClick: (String) -> Unit,
) {
    // The empty message names the selected year. Refresh calls model.load().
    MonthGroupedList(
        state.value,
        { it.date },
        year.value,
        "Aucun deplacement en ${year.value}.",
        onLoadMore,
        { model.load() },
    ) { t ->
        val kind = model.pendingKind(t.id)
        // Any pending kind marks the card as pending. A tap opens the trip, and the second
        // callback cancels that trip's pending change.
        PendingOrOpenCard(
            kind != PendingKind.None,
            { onTripClick(t.id) },
            { model.cancelPending(t.id) },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A null date renders as empty text. A pending deletion is struck through.
                Text(
                    t.date ?: "",
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (kind == PendingKind.Deleted) TextDecoration.LineThrough else null,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Shows a distance only when one is set. roundTrip == 1 doubles it, so a 12 km
                // round trip reads "24 km". Any other value shows the stored distance as is.
                t.distanceKm?.let { distance ->
                    Text(
                        "${if (t.roundTrip == 1) distance * 2 else distance} km",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            val route = trajet(t.fromAddress, t.toAddress)
            if (route.isNotBlank()) {
                Text(route, style = MaterialTheme.typography.bodySmall)
            }
            // A blank motif and a null vehicle are both dropped, so no stray " · " appears. Both
            // present gives "motif · vehicle".
            val details = listOfNotNull(
                t.motif?.takeIf { it.isNotBlank() },
                t.vehicleName,
            ).joinToString(" \u00b7 ")
            if (details.isNotBlank()) {
                Text(
                    details,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (kind != PendingKind.None) {
                PendingKindTag(kind)
            }
        }
    }
}
