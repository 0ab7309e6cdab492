/*
 * Keeps fixed composable lambdas for the dashboard: a settings icon, a spinner and two labels,
 * each created once and shared by every caller.
 */
package com.dornetec.mobile.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object DashboardScreenComposables {
    val settingsIcon: @Composable () -> Unit = { Icon(Icons.Filled.Settings, contentDescription = "Reglages") }
    val progressIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }
    /**
     * The RowScope receiver lets these labels fill row-scoped content slots such as Material3
     * button content.
     */
    val retryLabel: @Composable RowScope.() -> Unit = { Text("Reessayer") }
    val openSettingsLabel: @Composable RowScope.() -> Unit = { Text("Ouvrir les Reglages") }
}
