package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.network.Receipt
import com.dornetec.mobile.ui.common.MonthGroupedList
import com.dornetec.mobile.ui.common.PendingKindTag
import com.dornetec.mobile.ui.common.PendingOrOpenCard
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.receiptStatusColor
import com.dornetec.mobile.ui.lists.ListState
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.ui.lists.ReceiptsViewModel
import com.dornetec.mobile.util.formatEuroCents

// Pull-to-refresh content of the receipts list: receipts grouped by month,
// each shown as a card that can be opened or, while pending, cancelled.
@Composable
private fun ReceiptsListPullContent(
    list: ListState<Receipt>,
    month: Int,
    model: ReceiptsViewModel,
    onSelect: (String) -> Unit,
    onAdd: () -> Unit,
) {
    MonthGroupedList(
        items = list,
        dateOf = { it.date },
        currentMonth = month,
        emptyMessage = "Aucun frais en $month.",
        onAdd = onAdd,
        onRefresh = { model.load() },
    ) { receipt ->
        val pendingKind = model.pendingKind(receipt.id)
        // Any pending kind other than None counts as pending.
        val pending = pendingKind != PendingKind.None
        PendingOrOpenCard(
            pending = pending,
            onClick = { onSelect(receipt.id); Unit },
            onCancel = { model.cancelPending(receipt.id) },
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A missing supplier falls back to "Frais"; the name is struck through only for a
                // pending deletion.
                Text(
                    receipt.supplier ?: "Frais",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (pendingKind == PendingKind.Deleted)
                        TextDecoration.LineThrough else null,
                )
                // A null amount leaves the right side of the row empty.
                receipt.amountTtc?.let {
                    Text(
                        formatEuroCents(it),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // A null date or blank category is dropped, so a category alone shows without the " ·
            // " separator.
            val sub = listOfNotNull(
                receipt.date,
                receipt.category?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            // Both parts missing give an empty string, and no subtitle line is drawn.
            if (sub.isNotBlank()) {
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // While a local change is pending, its kind tag replaces the receipt's status tag, so
            // the server status is hidden until the change is resolved or cancelled.
            if (pendingKind == PendingKind.None) {
                StatusTag(Constants.receiptStatusLabel(receipt.status), receiptStatusColor(receipt.status))
            } else {
                PendingKindTag(pendingKind)
            }
        }
    }
}
