/*
 * Holds a loading spinner and two French button labels as fixed lambda values, so callers reuse
 * one instance per slot; the RowScope receivers match Material 3 button content parameters.
 */
package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsDatedList {
    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reessayer")
    }

    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir les Reglages")
    }
}
