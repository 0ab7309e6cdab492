/*
 * Renders the prospect list and the prospect detail screen. The list screen collects several flows
 * from ProspectsViewModel, writes search and sort changes back to it, and marks each row by its
 * pending kind. The detail screen reads one prospect from Cache, keeps dialog and chosen-stage
 * state locally, and sends writes through WriteViewModel, calling onFinished once that model's
 * done flag turns true. Converting, directly or through a stage change, hands back a new id that
 * opens a dialog offering to add a property for that client.
 */
package com.dornetec.mobile.ui.crm

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.ui.common.ActionButtonsRow
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.DetailRow
import com.dornetec.mobile.ui.common.ListControls
import com.dornetec.mobile.ui.common.ListStateContent
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.ui.common.PendingBanner
import com.dornetec.mobile.ui.common.PendingKindTag
import com.dornetec.mobile.ui.common.PendingOrOpenCard
import com.dornetec.mobile.ui.common.StatusChip
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.stageColor
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.ui.lists.ProspectsViewModel
import com.dornetec.mobile.util.Actions

/** List & detail screens for prospects. */

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CrmListScreen(
    onOpenSettings: () -> Unit,
    onOpen: (Int) -> Unit,
    onCreate: () -> Unit,
    model: ProspectsViewModel = viewModel(),
) {
    // Each flow is collected only while the lifecycle is at least STARTED, and any new value
    // recomposes the screen.
    val items by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    val sortAsc by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()

    Scaffold(
        topBar = {
            CockpitTopBar(title = "CRM")
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreate) { Icon(Icons.Filled.Add, "Nouveau prospect") }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            OfflineBanner(offlineSince)
            PendingBanner()
            // The query, sort key and direction shown here are read back from the model's flows,
            // so the controls only display what the model holds after each change.
            ListControls(
                query = query,
                onQueryChange = QueryChangeHandler(model),
                searchPlaceholder = "Rechercher un prospect…",
                sortKey = sortKey,
                sortOptions = model.sortOptions(),
                onSortChange = SortChangeHandler(model),
                sortAsc = sortAsc,
                onToggleDir = { model.toggleSortDir() },
            )
            // A pull gesture and the retry action both call model.load(), and the refreshing flow
            // drives the spinner.
            PullToRefreshBox(
                isRefreshing = refreshing,
                onRefresh = { model.load() },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Rows are keyed by prospect id, so the list keeps each row's state across reloads
                // and reorders.
                ListStateContent(items, { it.id }, "Aucun prospect.", onOpenSettings,
                    onRetry = { model.load() }) { p ->
                    val kind = model.pendingKind(p.id)
                    // Every kind other than None counts as pending, which gives the card a cancel
                    // action routed to cancelPending for that id.
                    PendingOrOpenCard(
                        pending = kind != PendingKind.None,
                        onClick = { onOpen(p.id) },
                        onCancel = { model.cancelPending(p.id) },
                    ) {
                        // A prospect pending deletion stays in the list but is struck through
                        // until the change is sent or cancelled.
                        Text(
                            p.displayName,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            textDecoration = if (kind == PendingKind.Deleted)
                                TextDecoration.LineThrough else null,
                        )
                        // The company line is left out when the value is null or only whitespace.
                        if (!p.company.isNullOrBlank()) {
                            Text(p.company, style = MaterialTheme.typography.bodySmall)
                        }
                        // A row shows either its stage colour or its pending kind, never both.
                        if (kind == PendingKind.None) {
                            StatusTag(p.stage, stageColor(p.stage))
                        } else {
                            PendingKindTag(kind)
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun CrmDetailScreen(
    id: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onFinished: () -> Unit,
    onAddBienForOwner: (Int) -> Unit,
    model: WriteViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    // The prospect is read from Cache on each recomposition rather than remembered; null hides
    // edit and delete and replaces the body with a not-found message.
    val p = Cache.prospect(id)
    var confirmDelete by remember { mutableStateOf(false) }
    var convertedId by remember { mutableStateOf<Int?>(null) }
    // The initial value is remembered, so later cache updates do not reset it; it is empty when
    // the prospect is missing.
    var stage by remember { mutableStateOf(p?.stage ?: "") }
    var showStagePicker by remember { mutableStateOf(false) }

    val done by model.done.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    // The effect restarts whenever done changes and leaves the screen only when it becomes true.
    LaunchedEffect(done) { if (done) onFinished() }

    Scaffold(
        topBar = {
            CockpitTopBar(
                title = p?.displayName ?: "Prospect",
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") } },
                actions = {
                    if (p != null) {
                        IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Modifier") }
                        IconButton(onClick = { confirmDelete = true }) {
                            Icon(Icons.Filled.Delete, "Supprimer")
                        }
                    }
                },
            )
        },
    ) { pad ->
        if (p == null) {
            Text("Prospect introuvable.", Modifier.padding(pad).padding(24.dp))
            // Leaves only the content lambda; the dialogs below are still composed, though none
            // can be opened without the body's buttons.
            return@Scaffold
        }
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            // A blank local stage falls back to the cached one: with stage "" the chip shows
            // p.stage, and after a pick it shows the picked value at once.
            StatusChip(stage.ifBlank { p.stage }, stageColor(stage.ifBlank { p.stage }))
            // Icons and labels are two parallel lists matched by position, so reordering one means
            // reordering the other.
            ActionButtonsRow(
                listOf(
                    Icons.Filled.Call to { Actions.call(ctx, p.phone) },
                    Icons.AutoMirrored.Filled.Message to { Actions.sms(ctx, p.phone) },
                    Icons.Filled.Email to { Actions.email(ctx, p.email) },
                    Icons.Filled.Place to { Actions.maps(ctx, p.fullAddress.ifBlank { p.address ?: "" }) },
                ),
                listOf("Appeler", "SMS", "E-mail", "Maps"),
            )
            OutlinedButton(
                onClick = { showStagePicker = true },
                Modifier.padding(top = 4.dp),
            ) { Text("Changer l'étape") }
            // The callback receives the new client id, and storing it opens the conversion dialog
            // further down.
            OutlinedButton(
                onClick = { model.convert(id) { newId -> convertedId = newId } },
                Modifier.padding(top = 4.dp),
            ) { Text("Convertir en client") }
            if (error != null) {
                // The delegated state property cannot be smart-cast, hence the non-null assertion
                // after the check.
                Text(error!!, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 8.dp))
            }
            DetailRow("Civilite", p.civilite)
            DetailRow("Telephone", p.phone)
            DetailRow("E-mail", p.email)
            DetailRow("Societe", p.company)
            DetailRow("SIRET", p.siret)
            DetailRow("TVA", p.tva)
            // The full address is preferred; when it is blank the plain address is used, or an
            // empty string if that is null.
            DetailRow("Adresse", p.fullAddress.ifBlank { p.address ?: "" })
            DetailRow("Source", p.source)
            DetailRow("Prochaine action", p.nextAction)
            DetailRow("Notes", p.notes)
        }
    }

    // The dialog has no confirm action; choosing a stage is the only way to act, and dismissing
    // changes nothing.
    if (showStagePicker) {
        AlertDialog(
            onDismissRequest = { showStagePicker = false },
            confirmButton = {},
            title = { Text("Changer l'étape") },
            text = {
                Column {
                    // A tap updates the local stage first so the chip changes immediately, closes
                    // the dialog, then asks the model to write the stage; its callback may supply
                    // a new id exactly as conversion does.
                    Constants.CRM_STAGES.forEach { s ->
                        TextButton(onClick = {
                            stage = s
                            showStagePicker = false
                            model.setStageThenMaybeConvert(id, s) { newId -> convertedId = newId }
                        }) { Text(s) }
                    }
                }
            },
        )
    }

    // The dialog is closed before submitting, and ProspectDeletion(id) is invoked with submit's
    // receiver; leaving the screen then happens through the done flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    model.submit { ProspectDeletion(id)(this) }
                }) { Text("Confirmer") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Annuler") }
            },
            title = { Text("Supprimer ce prospect ?") },
            text = { Text("Ce prospect sera supprimé.") },
        )
    }

    // The dialog stays up while convertedId is non-null, so every exit clears it first; tapping
    // outside acts like "Plus tard", and "Ajouter un bien" passes the new client id, not the
    // prospect id.
    convertedId?.let { cid ->
        AlertDialog(
            onDismissRequest = { convertedId = null; onFinished() },
            confirmButton = {
                TextButton(onClick = {
                    convertedId = null
                    onAddBienForOwner(cid)
                }) { Text("Ajouter un bien") }
            },
            dismissButton = {
                TextButton(onClick = {
                    convertedId = null
                    onFinished()
                }) { Text("Plus tard") }
            },
            title = { Text("Prospect converti ✓") },
            text = {
                Text("Le prospect a été transformé en client. Voulez-vous créer un bien pour ce client maintenant ?")
            },
        )
    }
}
