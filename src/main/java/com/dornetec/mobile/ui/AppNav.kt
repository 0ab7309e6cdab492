/*
 * Decides between a blank screen, the login screen and the main tabbed navigation, based on stored
 * settings and a session-expiry flag. `CockpitApp` waits until `SettingsStore` has produced a
 * value. It shows login while the token is blank or `SessionBus` reports expiry, and clears the
 * token when that flag turns true. `MainNav` hosts a single `NavHost` of string routes: six tab
 * roots, each with list, detail and form screens. The bottom bar is shown only on a tab root. Tab
 * switches go through `goTo`, which saves and restores per-tab back stacks, while form and detail
 * callbacks pop back to a tab root by route, with a plain pop as fallback where that root may not
 * be on the stack.
 */
package com.dornetec.mobile.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.SpaceDashboard
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.SessionBus
import com.dornetec.mobile.ui.biens.BiensDetailScreen
import com.dornetec.mobile.ui.biens.BiensScreen
import com.dornetec.mobile.ui.crm.CrmDetailScreen
import com.dornetec.mobile.ui.crm.CrmListScreen
import com.dornetec.mobile.ui.dashboard.DashboardScreen
import com.dornetec.mobile.ui.forms.BienFormScreen
import com.dornetec.mobile.ui.forms.OwnerFormScreen
import com.dornetec.mobile.ui.forms.ProspectFormScreen
import com.dornetec.mobile.ui.forms.ReceiptFormScreen
import com.dornetec.mobile.ui.forms.TripFormScreen
import com.dornetec.mobile.ui.frais.FraisNav
import com.dornetec.mobile.ui.frais.FraisScreen
import com.dornetec.mobile.ui.frais.ReceiptDetailScreen
import com.dornetec.mobile.ui.frais.TripDetailScreen
import com.dornetec.mobile.ui.login.LoginScreen
import com.dornetec.mobile.ui.map.ItineraireScreen
import com.dornetec.mobile.ui.map.MapScreen
import com.dornetec.mobile.ui.proprietaires.ProprietairesDetailScreen
import com.dornetec.mobile.ui.proprietaires.ProprietairesScreen
import com.dornetec.mobile.ui.settings.SettingsScreen

/**
 * The order here is the order of the bottom bar. Each `route` must equal a `composable` route
 * string exactly, because `MainNav` hides the bar unless the current destination's route is one of
 * these, and "dashboard" is also the `NavHost` start destination.
 */
private val tabs = listOf(
    Tab("dashboard", "Bord", Icons.Default.SpaceDashboard),
    Tab("crm", "CRM", Icons.Default.PersonSearch),
    Tab("biens", "Biens", Icons.Default.Apartment),
    Tab("proprietaires", "Proprio", Icons.Default.Groups),
    Tab("frais", "Frais", Icons.Default.DirectionsCar),
    Tab("carte", "Carte", Icons.Default.Map),
)

/** Racine de l'app : gate de session + barre d'onglets. */
@Composable
fun CockpitApp() {
    // Wrapping the application context in `remember` gives one `SettingsStore` for as long as
    // `CockpitApp` stays composed, not one per recomposition.
    val context = LocalContext.current
    val store = remember { SettingsStore(context.applicationContext) }
    // The null initial value marks "not loaded yet", which the `when` below turns into an empty
    // box instead of briefly showing login to a signed-in user.
    val settings by store.settings.collectAsStateWithLifecycle(initialValue = null)
    // Called without an initial value, so `SessionBus.expired` is a `StateFlow` and always has a
    // current value to read.
    val expired by SessionBus.expired.collectAsStateWithLifecycle()

    // Keyed on `Unit`, so this runs once when `CockpitApp` enters composition, concurrently with
    // settings collection.
    LaunchedEffect(Unit) { store.migrateLegacyToken() }
    // Session expirée : effacer le jeton et revenir au login.
    LaunchedEffect(expired) { if (expired) store.clearToken() }

    // The delegated `settings` property cannot be smart-cast, so it is copied to a local before
    // the null check.
    val current = settings
    when {
        current == null -> Box(Modifier.fillMaxSize())
        // `expired` is tested alongside the token because clearing the token runs in an effect
        // after composition; for that interval the stored token may still be non-blank.
        current.token.isBlank() || expired -> LoginScreen(sessionExpired = expired)
        else -> MainNav()
    }
}

/**
 * Composed only while a token is present and the session is not expired, so leaving this branch
 * discards the controller below and its whole back stack; the next login starts again at
 * "dashboard".
 */
@Composable
private fun MainNav() {
    val nav = rememberNavController()
    val entry by nav.currentBackStackEntryAsState()
    // `route` is the destination's declared pattern, such as "biens/{id}", not the filled-in path,
    // so only tab roots match `tabs`; before the first entry exists it is null and the bar stays
    // hidden.
    val route = entry?.destination?.route
    val onTabRoot = route in tabs.map { it.route }

    Scaffold(
        bottomBar = {
            if (onTabRoot) NavigationBar {
                // Since the bar only appears on a tab root, exactly one item is selected whenever
                // it is visible.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = { nav.goTo(tab.route) },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        // Rapport de synchro : visible quel que soit l'écran.
        com.dornetec.mobile.ui.common.SyncReportDialog()
        // The `Scaffold` padding keeps content clear of the bottom bar when it is shown.
        NavHost(
            navController = nav,
            startDestination = "dashboard",
            modifier = Modifier.padding(padding),
        ) {
            // --- Accueil (dashboard) -------------------------------------
            composable("dashboard") {
                // "settings" is reachable from several tabs and pops back to whichever screen
                // opened it.
                DashboardScreen(onOpenSettings = { nav.navigate("settings") })
            }
            composable("settings") {
                SettingsScreen(onBack = { nav.popBackStack() })
            }

            // --- Carte des biens ------------------------------------------
            composable("carte") {
                // Bien detail and trip creation are pushed here on the "carte" stack, outside
                // their own tabs, which is why their save and delete callbacks fall back to a
                // plain pop.
                MapScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenBien = { id -> nav.navigate("biens/$id") },
                    onAddDeplacement = { nav.navigate("deplacements/new") },
                    onOpenItineraire = { nav.navigate("itineraire") },
                )
            }
            composable("itineraire") {
                ItineraireScreen(onBack = { nav.popBackStack() })
            }

            // --- Moteur CRM ----------------------------------------------
            composable("crm") {
                CrmListScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpen = { id -> nav.navigate("crm/$id") },
                    onCreate = { nav.navigate("crm/new") },
                )
            }
            // Inclusive `false` pops the form and keeps the "crm" list on top; this form is only
            // navigated to from `CrmListScreen`, so "crm" is on the stack.
            composable("crm/new") {
                ProspectFormScreen(
                    prospectId = null,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("crm", false) },
                )
            }
            composable(
                "crm/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // `onAddBienForOwner` pushes the bien form onto the CRM stack; that form's save
                // handler lands on the "biens" tab rather than returning here.
                CrmDetailScreen(
                    id = id,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate("crm/$id/edit") },
                    onFinished = { nav.popBackStack("crm", false) },
                    onAddBienForOwner = { ownerId -> nav.navigate("biens/new?ownerId=$ownerId") },
                )
            }
            composable(
                "crm/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // Saving pops both this form and the detail beneath it, ending on the "crm" list
                // rather than the refreshed detail.
                ProspectFormScreen(
                    prospectId = id,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("crm", false) },
                )
            }

            // --- Biens ----------------------------------------------------
            composable("biens") {
                BiensScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpen = { id -> nav.navigate("biens/$id") },
                    onCreate = { nav.navigate("biens/new") },
                )
            }
            // Service proposé : bien pré-lié au propriétaire (ownerId optionnel).
            composable(
                "biens/new?ownerId={ownerId}",
                arguments = listOf(
                    navArgument("ownerId") { type = NavType.IntType; defaultValue = -1 },
                ),
            ) { backStack ->
                // -1 = aucun propriétaire.
                val ownerId = backStack.arguments!!.getInt("ownerId").takeIf { it != -1 }
                // The `ownerId` default is -1 when the query is omitted. For example, "biens/new"
                // from `BiensScreen` gives -1 → null, while "biens/new?ownerId=12" gives 12. On
                // save the stack is cut back to "dashboard" and `goTo` opens the "biens" tab,
                // whichever tab the form was opened from.
                BienFormScreen(
                    bienId = null,
                    onBack = { nav.popBackStack() },
                    // The tab's stack is dropped first: kept with its saved form, it would bring the
                    // form back each time its tab is reopened.
                    onSaved = { nav.popBackStack(nav.graph.findStartDestination().id, false); nav.goTo("biens") },
                    initialOwnerId = ownerId,
                )
            }
            composable(
                "biens/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // `popBackStack("biens", false)` returns false without popping when "biens" is not
                // on the stack. For example, carte → biens/5 → delete fails the first call, and
                // the second pop returns to the map.
                BiensDetailScreen(
                    id = id,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate("biens/$id/edit") },
                    onDeleted = { nav.popBackStack("biens", false) || nav.popBackStack() },
                )
            }
            composable(
                "biens/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // The same fallback applies as for deletion, since the detail being edited may
                // have been opened from the map or from an owner.
                BienFormScreen(
                    bienId = id,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("biens", false) || nav.popBackStack() },
                )
            }

            // --- Propriétaires --------------------------------------------
            composable("proprietaires") {
                ProprietairesScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpen = { id -> nav.navigate("proprietaires/$id") },
                    onCreate = { nav.navigate("proprietaires/new") },
                )
            }
            composable("proprietaires/new") {
                // `onServiceBien` opens the bien form pre-linked to this owner id, stacked above
                // the owner form.
                OwnerFormScreen(
                    ownerId = null,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("proprietaires", false) },
                    onServiceBien = { ownerId -> nav.navigate("biens/new?ownerId=$ownerId") },
                )
            }
            composable(
                "proprietaires/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // A bien opened here sits on the "proprietaires" stack, so its delete and save
                // handlers end with the plain-pop fallback, returning to this detail.
                ProprietairesDetailScreen(
                    id = id,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate("proprietaires/$id/edit") },
                    onDeleted = { nav.popBackStack("proprietaires", false) },
                    onOpenBien = { bienId -> nav.navigate("biens/$bienId") },
                )
            }
            composable(
                "proprietaires/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                OwnerFormScreen(
                    ownerId = id,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("proprietaires", false) },
                )
            }

            // --- Frais & déplacements -------------------------------------
            composable("frais") {
                // Trips ("deplacements/...") and receipts ("frais/...") both hang off the "frais"
                // tab root.
                FraisScreen(
                    onOpenSettings = { nav.navigate("settings") },
                    onOpenTrip = { id -> nav.navigate("deplacements/$id") },
                    onOpenReceipt = { id -> nav.navigate("frais/$id") },
                    onCreateTrip = { nav.navigate("deplacements/new") },
                    onCreateReceipt = { nav.navigate("frais/new") },
                )
            }
            composable("deplacements/new") {
                // `FraisNav.request` receives 0 after a trip save and 1 after a receipt save,
                // always before the pop that shows "frais".
                TripFormScreen(
                    tripId = null,
                    onBack = { nav.popBackStack() },
                    // Opened from the map, "frais" is not on the stack: back to the map.
                    onSaved = { FraisNav.request(0); nav.popBackStack("frais", false) || nav.popBackStack() },
                )
            }
            composable(
                "deplacements/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // `onAddReceipt` passes this trip's id so the receipt form opens with the trip
                // preselected.
                TripDetailScreen(
                    tripId = id,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate("deplacements/$id/edit") },
                    onDeleted = { nav.popBackStack("frais", false) },
                    onAddReceipt = { tripId -> nav.navigate("frais/new?tripId=$tripId") },
                )
            }
            composable(
                "deplacements/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // Unlike creation, editing a trip does not call `FraisNav.request` before
                // returning to "frais".
                TripFormScreen(
                    tripId = id,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("frais", false) },
                )
            }
            composable(
                "frais/new?tripId={tripId}",
                arguments = listOf(
                    navArgument("tripId") { type = NavType.IntType; defaultValue = -1 },
                ),
            ) { backStack ->
                val tripId = backStack.arguments!!.getInt("tripId").takeIf { it >= 0 }
                // "frais/new" without a query also lands here with `tripId` -1. Any negative value
                // becomes null, whereas the bien form's `ownerId` treats only exactly -1 as
                // absent.
                ReceiptFormScreen(
                    receiptId = null,
                    onBack = { nav.popBackStack() },
                    onSaved = { FraisNav.request(1); nav.popBackStack("frais", false) },
                    preselectTripId = tripId,
                )
            }
            composable(
                "frais/{id}",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // On delete, both the detail and anything above it are popped back to the "frais"
                // list.
                ReceiptDetailScreen(
                    receiptId = id,
                    onBack = { nav.popBackStack() },
                    onEdit = { nav.navigate("frais/$id/edit") },
                    onDeleted = { nav.popBackStack("frais", false) },
                )
            }
            composable(
                "frais/{id}/edit",
                arguments = listOf(navArgument("id") { type = NavType.IntType }),
            ) { backStack ->
                val id = backStack.arguments!!.getInt("id")
                // Saving pops the form and the receipt detail together, ending on the "frais"
                // list.
                ReceiptFormScreen(
                    receiptId = id,
                    onBack = { nav.popBackStack() },
                    onSaved = { nav.popBackStack("frais", false) },
                )
            }
        }
    }
}

/** Navigation d'onglet : state préservé (retour à l'onglet restaure son sous-écran). */
private fun NavHostController.goTo(route: String) {
    // Navigates to a tab root while keeping one saved back stack per tab.
    navigate(route) {
        // Everything above "dashboard" is popped, and those entries are saved under the tab being
        // left. For example, from "biens", tapping "CRM" leaves [dashboard, crm] and stores the
        // "biens" entries for later restoration.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        // Re-selecting the current tab, or "dashboard" itself after the pop, does not push a
        // duplicate entry.
        launchSingleTop = true
        // Brings back whatever stack was saved for the chosen route, so a tab reopens on the
        // screen it was left on.
        restoreState = true
    }
}

/** Un onglet de la barre du bas. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)
