/*
 * Holds fixed lambdas for a sync-finished title and an OK button, so each slot gets the same
 * instance every time it is used.
 */
package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dornetec.mobile.data.SyncReport

internal object ComposableSingletonsSyncReportDialog {
    internal val okLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    /**
     * Clicking calls SyncReport.clear() and nothing else; okLabel is passed as the button's row
     * content, so the label instance is shared.
     */
    internal val okButton: @Composable () -> Unit = {
        TextButton(
            onClick = { SyncReport.clear() },
            content = okLabel,
        )
    }

    internal val title: @Composable () -> Unit = {
        Text(text = "Synchronisation terminee")
    }
}
