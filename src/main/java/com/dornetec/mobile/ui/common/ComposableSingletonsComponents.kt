/*
 * Holds fixed Compose content as lambda values in one object, so callers can pass the same
 * instance into slot parameters instead of creating a new lambda on each recomposition. Values
 * typed with a RowScope receiver match the content parameter of Material 3 buttons and show French
 * action labels, while receiverless ones fit title, icon and text slots. None reads state or takes
 * arguments, so each renders the same way every time.
 */
package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComponents {
    // Empty slot content.
    internal val emptySlot: @Composable () -> Unit = {}

    // Empty row content.
    internal val emptyActions: @Composable RowScope.() -> Unit = {}

    internal val viewLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Voir")
    }

    internal val retryAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tout reessayer")
    }

    internal val discardAllLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Tout abandonner")
    }

    internal val failedWritesTitle: @Composable () -> Unit = {
        Text(text = "Ecritures en echec")
    }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it;
     * searchIconUnlabelled renders the same way.
     */
    internal val searchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    internal val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Fermer la recherche",
        )
    }

    internal val searchIconUnlabelled: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * Same glyph as searchIcon, but its description lets accessibility services announce it.
     */
    internal val searchIconLabelled: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "Rechercher",
        )
    }

    internal val loadingIndicator: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Reessayer")
    }

    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir les Reglages")
    }

    internal val cancelSendLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler l'envoi")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val pendingWriteTitle: @Composable () -> Unit = {
        Text(text = "Ecriture en attente")
    }

    /**
     * Receiverless, so it suits a text slot rather than a button's row content.
     */
    internal val cancelSendQuestion: @Composable () -> Unit = {
        Text(text = "Cette modification n'est pas encore synchronisee. Annuler son envoi ?")
    }
}
