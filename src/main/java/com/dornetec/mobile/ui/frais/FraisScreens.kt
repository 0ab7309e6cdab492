/*
 * Compose screens for the expenses section: a two-tab screen that switches between a trips list
 * and a receipts list, plus a detail screen for one trip and one for one receipt. Each list body
 * collects its view model's StateFlows with the lifecycle and feeds them to shared list controls,
 * a pull-to-refresh box and a month-grouped list whose cards ask the model for each item's pending
 * kind. The detail screens read their item from Cache on every recomposition and send deletes or
 * status changes through WriteViewModel.submit. They observe the model's done flag to call
 * onDeleted.
 */
package com.dornetec.mobile.ui.frais

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.network.Receipt
import com.dornetec.mobile.network.Trip
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.DetailRow
import com.dornetec.mobile.ui.common.ListControls
import com.dornetec.mobile.ui.common.MonthGroupedList
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.ui.common.PendingBanner
import com.dornetec.mobile.ui.common.PendingKindTag
import com.dornetec.mobile.ui.common.PendingOrOpenCard
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.YearDropdown
import com.dornetec.mobile.ui.common.availableYears
import com.dornetec.mobile.ui.common.receiptStatusColor
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.ui.lists.ListState
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.ui.lists.ReceiptsViewModel
import com.dornetec.mobile.ui.lists.TripsViewModel
import com.dornetec.mobile.util.formatEuroCents

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FraisScreen(
    onOpenSettings: () -> Unit,
    onOpenTrip: (Int) -> Unit,
    onOpenReceipt: (Int) -> Unit,
    onCreateTrip: () -> Unit,
    onCreateReceipt: () -> Unit,
) {
    // rememberSaveable keeps the selected tab across recreation; 0 means trips and every other
    // value falls through to the receipts body in the when below.
    var tab by rememberSaveable { mutableStateOf(0) }

    // Pré-sélectionne l'onglet demandé via FraisNav, une fois.
    val requested by FraisNav.tab.collectAsStateWithLifecycle()
    // Keyed on the requested value, so the effect runs again only when FraisNav emits a different
    // tab; consume is called right after applying a non-null request.
    LaunchedEffect(requested) {
        requested?.let { tab = it; FraisNav.consume() }
    }

    // The floating button reads the same tab value, so both its action and its description follow
    // the selected tab: tab 0 creates a trip, anything else creates a receipt.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Frais") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = { if (tab == 0) onCreateTrip() else onCreateReceipt() }) {
                Icon(
                    Icons.Filled.Add,
                    contentDescription = if (tab == 0) "Nouveau deplacement" else "Nouveau frais",
                )
            }
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // Tab order here must match the when branches below: index 0 is trips, index 1 is
            // receipts.
            TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.primaryContainer) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Deplacements") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Frais / justificatifs") })
            }
            // Only the selected body is composed, so each list's view model is obtained through
            // viewModel() only once its tab is shown.
            when (tab) {
                0 -> TripsListBody(onOpenTrip, onOpenSettings)
                else -> ReceiptsListBody(onOpenReceipt, onOpenSettings)
            }
        }
    }
}

/**
 * Trips list body without a top bar or FAB: the view model's flows drive the banners, the
 * search/sort/year controls and the pull-to-refresh list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TripsListBody(
    onOpen: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: TripsViewModel = viewModel(),
) {
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED.
    val visible by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    val sortAsc by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()
    val year by model.year.collectAsStateWithLifecycle()
    // The date accessor is remembered so the same lambda instance is passed to availableYears on
    // every recomposition.
    val dateOf = remember { { t: Trip -> t.date } }
    // Recomputed on every recomposition from the visible list, the selected year and the trip date
    // accessor.
    val years = availableYears(visible, year, dateOf)
    Column(Modifier.fillMaxSize()) {
        OfflineBanner(offlineSince)
        PendingBanner()
        // Callbacks are method references wrapped in remember(model), so their identity stays the
        // same while the model instance does.
        ListControls(
            query = query,
            onQueryChange = remember(model) { model::onQueryChange },
            searchPlaceholder = "Rechercher un deplacement\u2026",
            sortKey = sortKey,
            sortOptions = model.sortOptions(),
            onSortChange = remember(model) { model::onSortChange },
            sortAsc = sortAsc,
            onToggleDir = remember(model) { model::toggleSortDir },
            extra = {
                YearDropdown(year, years, remember(model) { model::onYearChange })
            },
        )
        // The refreshing flag drives the indicator, and a pull calls model.load(); the content
        // lambda's receiver is the box's BoxScope.
        PullToRefreshBox(refreshing, onRefresh = remember(model) { { model.load() } }, modifier = Modifier.fillMaxSize()) {
            // The box's receiver is passed explicitly as the scope argument.
            pullRefreshContent(onOpenSettings, model, visible, year, onOpen, this)
        }
    }
}

// Contenu tirable de la liste des déplacements, dans la boîte du tirer-pour-rafraîchir.
@Composable
private fun pullRefreshContent(
    onOpenSettings: () -> Unit,
    model: TripsViewModel,
    visible: ListState<Trip>,
    year: Int,
    onOpen: (Int) -> Unit,
    scope: BoxScope,
) = with(scope) {
    // rememberUpdatedState wraps the latest list state and year in State holders that the content
    // reads through .value.
    TripsListBodyContent(model, rememberUpdatedState(visible), rememberUpdatedState(year), onOpenSettings, onOpen)
}

/** "De → À" route label; stops that are missing or blank are simply left out. */
private fun trajet(from: String?, to: String?): String =
    listOfNotNull(from?.takeIf { it.isNotBlank() }, to?.takeIf { it.isNotBlank() })
        .joinToString("  \u2192  ")

// Pull-to-refresh content of the trips list: trips grouped by month, each card showing
// date, distance (doubled for round trips), route, motif and vehicle, plus its pending state.
@Composable
private fun BoxScope.TripsListBodyContent(
    model: TripsViewModel,
    state: State<ListState<Trip>>,
    year: State<Int>,
    onOpenSettings: () -> Unit,
    onTripClick: (Int) -> Unit,
) {
    // Positional arguments: list state, date accessor, selected year, empty message built from
    // that year, settings callback, refresh callback, then the card content for one trip.
    MonthGroupedList(
        state.value,
        { it.date },
        year.value,
        "Aucun deplacement en ${year.value}.",
        onOpenSettings,
        { model.load() },
    ) { t ->
        val kind = model.pendingKind(t.id)
        // The card gets a pending flag, an open action for the trip id and a cancel action that
        // drops that trip's pending change.
        PendingOrOpenCard(
            kind != PendingKind.None,
            { onTripClick(t.id) },
            { model.cancelPending(t.id) },
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // A missing date shows as empty text; a trip pending deletion has its date struck
                // through.
                Text(
                    t.date ?: "",
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (kind == PendingKind.Deleted) TextDecoration.LineThrough else null,
                    style = MaterialTheme.typography.titleSmall,
                )
                // No distance text when distanceKm is null; only roundTrip == 1 doubles it, so 12
                // with roundTrip 1 shows "24 km" and any other roundTrip value shows 12.
                t.distanceKm?.let { distance ->
                    Text(
                        "${if (t.roundTrip == 1) distance * 2 else distance} km",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // trajet drops null or blank ends, so a trip with neither address yields an empty
            // string and no route line is drawn.
            val route = trajet(t.fromAddress, t.toAddress)
            if (route.isNotBlank()) {
                Text(route, style = MaterialTheme.typography.bodySmall)
            }
            // The motif is kept only if not blank, and the vehicle name only if not null. For
            // example, motif "Visite" and a null vehicle give "Visite", and both missing give an
            // empty string.
            val details = listOfNotNull(
                t.motif?.takeIf { it.isNotBlank() },
                t.vehicleName,
            ).joinToString(" \u00b7 ")
            // An empty details string skips the line entirely.
            if (details.isNotBlank()) {
                Text(
                    details,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The pending tag appears only for trips with a pending change.
            if (kind != PendingKind.None) {
                PendingKindTag(kind)
            }
        }
    }
}

/**
 * Corps de la liste des frais. N’affiche ni bouton retour, ni barre haute,
 * ni FAB. L’état (liste, fraîcheur, requête) et le chargement sont gérés
 * par le [ReceiptsViewModel].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptsListBody(
    onOpen: (id: Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: ReceiptsViewModel = viewModel(),
) {
    // Same wiring as the trips body, but the callbacks here are fresh lambdas built on each
    // recomposition.
    val state by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    // sortAsc is a flag that toggleSortDir flips; it is passed on to ListControls.
    val sortAsc by model.sortAsc.collectAsStateWithLifecycle()
    // offlineSince is passed straight to OfflineBanner.
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()
    // Sélecteur d'année : années disponibles d'après la date des frais.
    val year by model.year.collectAsStateWithLifecycle()
    // The date accessor is passed as a trailing lambda, built anew each recomposition.
    val availableYears = availableYears(state, year) { it.date }
    Column(Modifier.fillMaxSize()) {
        OfflineBanner(offlineSince)
        PendingBanner()
        // Barre de contrôle : recherche, tri et filtre année.
        ListControls(
            query = query,
            onQueryChange = { q -> model.onQueryChange(q) },
            searchPlaceholder = "Rechercher un frais…",
            sortKey = sortKey,
            sortOptions = model.sortOptions(),
            onSortChange = { k -> model.onSortChange(k) },
            sortAsc = sortAsc,
            onToggleDir = { model.toggleSortDir() },
        ) {
            // The year dropdown sits in the controls' trailing content slot, with its change
            // callback obtained from receiptsYearChange(model).
            YearDropdown(year, availableYears, receiptsYearChange(model))
        }
        // A pull calls model.load(); refreshing drives the spinner while the receipts content
        // fills the box.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { model.load() },
            modifier = Modifier.fillMaxSize(),
        ) { ReceiptsListContent(onOpenSettings, model, state, year, onOpen) }
    }
}

// Contenu tirable de la liste des frais.
@Composable
private fun ReceiptsListContent(
    onOpenSettings: () -> Unit,
    model: ReceiptsViewModel,
    state: ListState<Receipt>,
    year: Int,
    onOpen: (Int) -> Unit,
) = ReceiptsListPullContent(state, year, model, onOpen, onOpenSettings)

// Pull-to-refresh content of the receipts list: receipts grouped by month,
// each shown as a card that can be opened or, while pending, cancelled.
@Composable
private fun ReceiptsListPullContent(
    list: ListState<Receipt>,
    year: Int,
    model: ReceiptsViewModel,
    onSelect: (Int) -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The empty message embeds the selected year, so an empty 2023 filter shows "Aucun frais en
    // 2023."
    MonthGroupedList(
        items = list,
        dateOf = { it.date },
        year = year,
        emptyMessage = "Aucun frais en $year.",
        onOpenSettings = onOpenSettings,
        onRefresh = { model.load() },
    ) { receipt ->
        val pendingKind = model.pendingKind(receipt.id)
        // Any kind other than None makes the card pending, which switches it to the cancel
        // behaviour of PendingOrOpenCard.
        val pending = pendingKind != PendingKind.None
        PendingOrOpenCard(
            pending = pending,
            onClick = { onSelect(receipt.id) },
            onCancel = { model.cancelPending(receipt.id) },
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // A receipt with no supplier is titled "Frais", and one pending deletion is struck
                // through.
                Text(
                    receipt.supplier ?: "Frais",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                    textDecoration = if (pendingKind == PendingKind.Deleted)
                        TextDecoration.LineThrough else null,
                )
                // amountTtc is a cent amount formatted by formatEuroCents; nothing is shown when
                // it is null.
                receipt.amountTtc?.let {
                    Text(
                        formatEuroCents(it),
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            // The date is kept whenever it is non-null, and the category only when not blank,
            // joined with a middle dot.
            val sub = listOfNotNull(
                receipt.date,
                receipt.category?.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(sub, style = MaterialTheme.typography.bodySmall)
            }
            // Exactly one tag is shown: the server status label and colour when nothing is
            // pending, otherwise the pending kind.
            if (pendingKind == PendingKind.None) {
                StatusTag(Constants.receiptStatusLabel(receipt.status), receiptStatusColor(receipt.status))
            } else {
                PendingKindTag(pendingKind)
            }
        }
    }
}

/** Detail d'un deplacement : lecture + modifier (reprise prefill) / supprimer (confirm). */
@Composable
fun TripDetailScreen(
    tripId: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onAddReceipt: (Int) -> Unit,
    model: WriteViewModel = viewModel(),
) {
    // Looked up in Cache on every recomposition. A null result shows the not-found text and hides
    // the edit and delete actions.
    val trip = Cache.trip(tripId)
    var showConfirm by remember { mutableStateOf(false) }
    // done comes from WriteViewModel; the effect below calls onDeleted whenever it turns true.
    val done by model.done.collectAsStateWithLifecycle()
    // Leave the screen once the deletion has gone through.
    LaunchedEffect(done) {
        if (done) onDeleted()
    }
    Scaffold(
        topBar = {
            CockpitTopBar(
                trip?.date ?: "Deplacement",
                {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = "Retour")
                    }
                },
            ) {
                // Edit and delete actions exist only when the trip was found.
                if (trip != null) {
                    IconButton(onClick = onEdit) {
                        Icon(Icons.Default.Edit, contentDescription = "Modifier")
                    }
                    IconButton(onClick = { showConfirm = true }) {
                        Icon(Icons.Default.Delete, contentDescription = "Supprimer")
                    }
                }
            }
        },
    ) { padding ->
        if (trip == null) {
            Text("Deplacement introuvable.", Modifier.padding(padding).padding(24.dp))
            // Ends the content lambda early, so the detail column is never built for a missing
            // trip.
            return@Scaffold
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
        ) {
            // A round trip counts the distance twice.
            val distance = trip.distanceKm?.let { if (trip.roundTrip == 1) it * 2 else it }
            // DetailRow receives nullable values directly, including null fields.
            DetailRow("Destination", trip.destinationLabel)
            DetailRow("Date", trip.date)
            DetailRow("Depart", trip.fromAddress)
            DetailRow("Arrivee", trip.toAddress)
            DetailRow("Aller-retour", if (trip.roundTrip == 1) "Oui" else "Non")
            // Uses the doubled distance computed above, so 12 km with roundTrip 1 shows "24 km",
            // and a null distance passes null.
            DetailRow("Distance", distance?.let { "$it km" })
            DetailRow("Vehicule", trip.vehicleName)
            DetailRow("Motif", trip.motif)
            DetailRow("Commentaire", trip.comment)
            // The button passes this screen's tripId to onAddReceipt.
            OutlinedButton(
                onClick = { onAddReceipt(tripId) },
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text("Ajouter un justificatif")
            }
        }
    }
    // Composed outside the Scaffold. Confirming closes the dialog first, then submits deleteTrip
    // through the model; completion comes back through done.
    if (showConfirm) {
        AlertDialog(
            onDismissRequest = { showConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showConfirm = false
                    model.submit { deleteTrip(tripId) }
                }) {
                    Text("Supprimer")
                }
            },
            dismissButton = {
                TextButton(onClick = { showConfirm = false }) {
                    Text("Annuler")
                }
            },
            title = { Text("Supprimer le deplacement ?") },
            text = { Text("Cette action est definitive.") },
        )
    }
}

/**
 * Receipt detail: shows the cached receipt and lets the user change its status through a picker
 * dialog or delete it after confirmation.
 */
@Composable
fun ReceiptDetailScreen(
    receiptId: Int, onBack: () -> Unit, onEdit: () -> Unit, onDeleted: () -> Unit,
    model: WriteViewModel = viewModel(),
) {
    // Read from Cache on each recomposition; null shows the not-found text and hides the actions.
    val rec = Cache.receipt(receiptId)
    // Local copy of the status, seeded from the receipt or an empty string. A status picked in the
    // dialog shows at once without waiting for the cache.
    var status by remember { mutableStateOf(rec?.status ?: "") }
    var showPick by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    val done by model.done.collectAsStateWithLifecycle()
    // The effect reacts to done no matter which submit set it, the status change included.
    LaunchedEffect(done) { if (done) onDeleted() }

    Scaffold(topBar = {
        CockpitTopBar(rec?.supplier ?: "Frais",
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, null) } },
            actions = { if (rec != null) {
                // These icons are given no content description.
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, null) }
                IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, null) }
            } })
    }) { padding ->
        if (rec == null) {
            Text("Frais introuvable.", modifier = Modifier.padding(padding).padding(24.dp))
        } else {
            // A blank local status falls back to the cached one. For example, if the receipt was
            // null when the state was seeded, status is "" and rec.status is shown.
            val s = status.ifBlank { rec.status }
            Column(modifier = Modifier.fillMaxSize().padding(padding)
                .verticalScroll(rememberScrollState()).padding(16.dp)) {
                StatusTag(Constants.receiptStatusLabel(s), receiptStatusColor(s))
                // Opens the status picker dialog below.
                OutlinedButton(onClick = { showPick = true }, modifier = Modifier.padding(top = 4.dp)) { Text("Changer le statut") }
                DetailRow("Date", rec.date)
                DetailRow("Fournisseur", rec.supplier)
                DetailRow("Categorie", rec.category)
                DetailRow("Montant TTC", rec.amountTtc?.let { formatEuroCents(it) })
                DetailRow("Montant HT", rec.amountHt?.let { formatEuroCents(it) })
                DetailRow("TVA", rec.amountTva?.let { formatEuroCents(it) })
                DetailRow("Taux TVA", rec.vatRate?.let { "$it %" })
                // Shows the same resolved status s as the tag above.
                DetailRow("Statut", Constants.receiptStatusLabel(s))
                DetailRow("Notes", rec.notes)
            }
        }
    }

    // The picker has no confirm button. Each status button stores the choice locally, submits
    // receiptStatusUpdate with the submit lambda's receiver, and then closes the dialog.
    if (showPick) {
        AlertDialog(onDismissRequest = { showPick = false }, confirmButton = {},
            title = { Text("Statut") },
            text = { Column { Constants.RECEIPT_STATUSES.forEach { st ->
                TextButton(onClick = {
                    status = st; model.submit { receiptStatusUpdate(this, receiptId, st) }; showPick = false
                }) { Text(Constants.receiptStatusLabel(st)) }
            } } })
    }
    // Confirming submits receiptDelete before closing the dialog; onDeleted follows through the
    // done effect.
    if (confirmDelete) {
        AlertDialog(onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { model.submit { receiptDelete(this, receiptId) }; confirmDelete = false }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer le frais ?") },
            text = { Text("Choisissez d'abord le sort du justificatif joint.") })
    }
}

// Small state readers and writers used by the frais screens,
// and the callbacks that submit or delete a receipt.

private fun receiptDetailText(state: MutableState<String>): String = state.value

/**
 * Plain setter on a MutableState; writing value triggers recomposition of any reader.
 */
private fun setReceiptDetailText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Boolean state readers and setters for the confirm and delete dialogs follow the same pattern.
 */
private fun receiptDetailConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReceiptDetailConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun receiptDetailDeleteOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setReceiptDetailDeleteOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Plain read of a Boolean State value.
 */
private fun receiptDetailWorking(state: State<Boolean>): Boolean = state.value

// Keeps the confirmed text, closes the dialog and queues the receipt update.
private fun onReceiptDetailConfirm(
    text: String,
    model: WriteViewModel,
    textState: MutableState<String>,
    confirmState: MutableState<Boolean>,
    receiptId: Int,
) {
    // Order: store the chosen text, close the dialog, then queue receiptStatusUpdate. The text
    // doubles as the new status value.
    setReceiptDetailText(textState, text)
    setReceiptDetailConfirmOpen(confirmState, false)
    model.submit { receiptStatusUpdate(this, receiptId, text) }
}

// Closes the dialog and queues the receipt deletion.
private fun onReceiptDeleteConfirm(
    model: WriteViewModel,
    deleteState: MutableState<Boolean>,
    receiptId: Int,
) {
    // The delete dialog is closed before receiptDelete is queued through the model.
    setReceiptDetailDeleteOpen(deleteState, false)
    model.submit { receiptDelete(this, receiptId) }
}

/**
 * Each reader below returns state.value unchanged; inside composition that read is tracked like
 * any State access.
 */
private fun fraisScreenSelectedId(state: State<Int?>): Int? = state.value

/**
 * Trips list accessors: list state, refreshing flag, query, message, offline flag, sync timestamp
 * and count.
 */
private fun tripsListState(state: State<ListState<Trip>>): ListState<Trip> = state.value

private fun tripsListRefreshing(state: State<Boolean>): Boolean = state.value

private fun tripsListQuery(state: State<String>): String = state.value

private fun tripsListMessage(state: State<String>): String = state.value

private fun tripsListOffline(state: State<Boolean>): Boolean = state.value

private fun tripsListSyncedAt(state: State<Long?>): Long? = state.value

private fun tripsListCount(state: State<Int>): Int = state.value

/**
 * Receipts list accessors mirror the trips ones, one for one.
 */
private fun receiptsListState(state: State<ListState<Receipt>>): ListState<Receipt> = state.value

private fun receiptsListRefreshing(state: State<Boolean>): Boolean = state.value

private fun receiptsListQuery(state: State<String>): String = state.value

private fun receiptsListMessage(state: State<String>): String = state.value

private fun receiptsListOffline(state: State<Boolean>): Boolean = state.value

private fun receiptsListSyncedAt(state: State<Long?>): Long? = state.value

private fun receiptsListCount(state: State<Int>): Int = state.value

/**
 * Plain read of a Boolean State value.
 */
private fun tripDetailWorking(state: State<Boolean>): Boolean = state.value
