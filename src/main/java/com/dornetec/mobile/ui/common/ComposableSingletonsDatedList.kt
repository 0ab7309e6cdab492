package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These repeat texts from the Components singletons, but this object holds its own separate
 * instances.
 */
internal object `ComposableSingletons$DatedListKt` {
    internal val `lambda$-1760822177`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val `lambda$1841602505`: @Composable RowScope.() -> Unit = {
        Text(text = "Reessayer")
    }

    internal val `lambda$1594905275`: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir les Reglages")
    }
}
