package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.DetailRow
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.receiptStatusColor
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.util.formatEuroCents

@Composable
fun ReceiptDetailScreen(
    receiptId: Int, onBack: () -> Unit, onEdit: () -> Unit, onDeleted: () -> Unit,
    model: WriteViewModel = viewModel(),
) {
    // A null result means the receipt is not in the cache. The screen then shows a message and
    // hides edit and delete.
    val rec = Cache.receipt(receiptId)
    // This is seeded once from the cache at first composition. Later cache changes show up here
    // only while no status has been picked.
    var status by remember { mutableStateOf(rec?.status ?: "") }
    var showPick by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    val done by model.done.collectAsStateWithLifecycle()
    // Navigation away is driven by model.done turning true, not by the delete click. The effect
    // re-runs on every change of done.
    LaunchedEffect(done) { if (done) onDeleted() }

    Scaffold(topBar = {
        CockpitTopBar(rec?.supplier ?: "Frais",
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            actions = { if (rec != null) {
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, null) }
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, null) }
            } })
    }) { padding ->
        if (rec == null) {
            Text("Frais introuvable.", modifier = Modifier.padding(padding).padding(24.dp))
        } else {
            // The locally picked status wins over the cached one, so the tag and row update as
            // soon as a choice is made. A blank value falls back to rec.status.
            val s = status.ifBlank { rec.status }
            Column(modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp)) {
                StatusTag(Constants.receiptStatusLabel(s), receiptStatusColor(s))
                OutlinedButton(onClick = { showPick = true }, modifier = Modifier.padding(top = 4.dp)) { Text("Changer le statut") }
                DetailRow("Date", rec.date)
                DetailRow("Fournisseur", rec.supplier)
                DetailRow("Categorie", rec.category)
                DetailRow("Montant TTC", rec.amountTtc?.let { formatEuroCents(it) })
                DetailRow("Montant HT", rec.amountHt?.let { formatEuroCents(it) })
                DetailRow("TVA", rec.amountTva?.let { formatEuroCents(it) })
                // A rate of 20 is shown as "20 %".
                DetailRow("Taux TVA", rec.vatRate?.let { "$it %" })
                DetailRow("Statut", Constants.receiptStatusLabel(s))
                DetailRow("Notes", rec.notes)
            }
        }
    }

    if (showPick) {
        // The dialog has no confirm action. Tapping a status both sets the local value and sends
        // the update, then closes the dialog.
        AlertDialog(onDismissRequest = { showPick = false }, confirmButton = {},
            title = { Text("Statut") },
            text = { Column { Constants.RECEIPT_STATUSES.forEach { st ->
                TextButton(onClick = {
                    status = st; model.updateReceipt(receiptId, mapOf("receipt_status" to st)); showPick = false
                }) { Text(Constants.receiptStatusLabel(st)) }
            } } })
    }
    if (confirmDelete) {
        // The dialog closes right after deleteReceipt is called, and the screen stays open until
        // done flips.
        AlertDialog(onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { model.deleteReceipt(receiptId); confirmDelete = false }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer le frais ?") },
            text = { Text("Choisissez d'abord le sort du justificatif joint.") })
    }
}
