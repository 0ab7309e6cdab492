/*
 * Shows a dialog for the latest value of SyncReport.last, collected with lifecycle awareness, and
 * shows nothing while that value is null. A dismiss request calls SyncReport.clear, and the title
 * and OK button come from ComposableSingletonsSyncReportDialog. The body gives the total number of
 * labels, then each distinct label once with its repeat count.
 */
package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Bilan affiche apres un envoi : combien de modifications, et detail par objet.
 * Regroupe les libelles identiques.
 */
@Composable
fun SyncReportDialog() {
    val report by com.dornetec.mobile.data.SyncReport.last.collectAsStateWithLifecycle()
    val rep = report ?: return
    // Counts each label in first-seen order, so [A, B, A] gives A=2, then B=1.
    val grouped = rep.labels.groupingBy { it }.eachCount()
    AlertDialog(
        onDismissRequest = { com.dornetec.mobile.data.SyncReport.clear() },
        confirmButton = ComposableSingletonsSyncReportDialog.okButton,
        title = ComposableSingletonsSyncReportDialog.title,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
            ) {
                // The total counts every label, duplicates included, so [A, B, A] reports 3.
                Text(
                    "${rep.labels.size} modification(s) envoyee(s) :",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(8.dp))
                for ((label, n) in grouped) {
                    // Only repeated labels get a multiplier, so A shows ×2 and B shows none.
                    val suffix = if (n > 1) "  ×$n" else ""
                    Text("•  $label$suffix", style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
    )
}
