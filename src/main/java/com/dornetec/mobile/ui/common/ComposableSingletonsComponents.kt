package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each val is built once when the object loads, so callers get the same lambda instance on every
 * recomposition.
 */
internal object `ComposableSingletons$ComponentsKt` {
    // Empty slot content.
    internal val `lambda$1764129705`: @Composable () -> Unit = {}

    // Empty row content.
    internal val `lambda$-1308350073`: @Composable RowScope.() -> Unit = {}

    /**
     * The RowScope receiver matches button content slots, which lay out their children in a row.
     */
    internal val `lambda$1190221317`: @Composable RowScope.() -> Unit = {
        Text(text = "Voir")
    }

    internal val `lambda$310493385`: @Composable RowScope.() -> Unit = {
        Text(text = "Tout reessayer")
    }

    internal val `lambda$-312788217`: @Composable RowScope.() -> Unit = {
        Text(text = "Tout abandonner")
    }

    internal val `lambda$-550793182`: @Composable () -> Unit = {
        Text(text = "Ecritures en echec")
    }

    /**
     * A null description marks the icon as decorative, so screen readers announce nothing for it.
     */
    internal val `lambda$1574476171`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    /**
     * This icon has a spoken label, so screen readers announce the close action.
     */
    internal val `lambda$780629037`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Fermer la recherche",
        )
    }

    internal val `lambda$1201975708`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = null,
        )
    }

    internal val `lambda$-1148757543`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Search,
            contentDescription = "Rechercher",
        )
    }

    /**
     * No progress value is passed, so the spinner is indeterminate and never shows how far along
     * it is.
     */
    internal val `lambda$-63649908`: @Composable () -> Unit = {
        CircularProgressIndicator()
    }

    internal val `lambda$-2005210014`: @Composable RowScope.() -> Unit = {
        Text(text = "Reessayer")
    }

    internal val `lambda$208367280`: @Composable RowScope.() -> Unit = {
        Text(text = "Ouvrir les Reglages")
    }

    internal val `lambda$1946884348`: @Composable RowScope.() -> Unit = {
        Text(text = "Annuler l'envoi")
    }

    internal val `lambda$177412734`: @Composable RowScope.() -> Unit = {
        Text(text = "Fermer")
    }

    internal val `lambda$63957699`: @Composable () -> Unit = {
        Text(text = "Ecriture en attente")
    }

    internal val `lambda$-820778108`: @Composable () -> Unit = {
        Text(text = "Cette modification n'est pas encore synchronisee. Annuler son envoi ?")
    }
}
