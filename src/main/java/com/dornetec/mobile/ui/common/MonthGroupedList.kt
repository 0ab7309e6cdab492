package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dornetec.mobile.ui.lists.ListState

private typealias DatedTexts = ComposableSingletonsDatedList

private val MONTHS = listOf(
    "Janvier", "Fevrier", "Mars", "Avril", "Mai", "Juin",
    "Juillet", "Aout", "Septembre", "Octobre", "Novembre", "Decembre",
)

/** Éléments de l'année [year] (date "aaaa-mm-jj"), groupés par mois dans l'ordre de la liste. */
@Composable
fun <T> MonthGroupedList(
    items: ListState<T>,
    dateOf: (T) -> String?,
    year: Int,
    emptyMessage: String,
    onOpenSettings: () -> Unit,
    onRefresh: () -> Unit,
    itemContent: @Composable (T) -> Unit,
) {
    when (items) {
        ListState.Loading -> CenteredMessage { DatedTexts.loadingIndicator() }
        is ListState.Error -> CenteredMessage {
            ErrorActions(items.message, onRefresh, onOpenSettings, DatedTexts.retryLabel, DatedTexts.openSettingsLabel)
        }
        is ListState.Success -> {
            val groups = items.items.filter { dateOf(it)?.startsWith("$year") == true }
                .groupBy { dateOf(it)!!.take(7) }
            if (groups.isEmpty()) CenteredMessage { Text(emptyMessage, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                groups.forEach { (month, list) ->
                    item(key = "month-$month") {
                        val label = month.drop(5).toIntOrNull()?.let { MONTHS.getOrNull(it - 1) } ?: month
                        Text("$label $year", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
                    }
                    items(list) { itemContent(it) }
                }
            }
        }
    }
}
