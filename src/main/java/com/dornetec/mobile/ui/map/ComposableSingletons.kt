/*
 * Holds fixed composable lambdas that the map screen passes as icons and button contents. Each
 * lambda is built once as a property of a singleton object, so the same instance is reused
 * wherever it is passed. The RowScope lambdas lay out an icon followed by a French label inside a
 * button row. Their icons have a null description because the label names the action.
 */
package com.dornetec.mobile.ui.map

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Navigation
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Static icon and button contents shared by the map screen.
object ComposableSingletons {
    /**
     * This is the only icon here with a content description, since it is shown without a label
     * that could be read out instead.
     */
    internal val settingsIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Settings, contentDescription = "Reglages") }
    /**
     * Text-only content with the same label as routeButtonContent but without its navigation icon.
     */
    internal val routeText: @Composable () -> Unit = { Text("Itinéraire") }
    /**
     * A bare icon with a null description, unlike settingsIcon, so nothing in this lambda names
     * the action.
     */
    internal val carIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.DirectionsCar, contentDescription = null) }
    /**
     * Only the end padding is set, leaving a 4 dp gap before the label. The icon has a null description because the Text already names the button.
     */
    internal val openDetailsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
        )
        Text("Fiche")
    }
    /**
     * This uses the same icon-then-label layout and 4 dp gap as openDetailsButtonContent.
     */
    internal val callButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Call,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
        )
        Text("Appeler")
    }
    /**
     * This uses the same 4 dp gap as the call and details contents.
     */
    internal val emailButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Email,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 4.dp)
        )
        Text("E-mail")
    }
    /**
     * This uses 8 dp end padding, twice the gap of the call, e-mail and details contents.
     */
    internal val routeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Navigation,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
        )
        Text("Itinéraire")
    }
    /**
     * This uses the same 8 dp gap as routeButtonContent and the same DirectionsCar icon as
     * carIcon.
     */
    internal val newTripButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.DirectionsCar,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 8.dp)
        )
        Text("Nouveau déplacement")
    }
}
