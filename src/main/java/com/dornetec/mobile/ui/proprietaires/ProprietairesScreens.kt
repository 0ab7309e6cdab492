/*
 * Shows property owners as a searchable, sortable list and as a detail sheet with quick contact
 * actions, owner details and linked properties. The list body only reads OwnersViewModel flows and
 * sends search, sort, refresh and cancel events back to it. The detail screen reads the owner and
 * properties from Cache and deletes through WriteViewModel. A confirmed delete calls model.submit,
 * and navigation away happens only once the model's done flow becomes true.
 */
package com.dornetec.mobile.ui.proprietaires

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.dornetec.mobile.ui.common.ActionButtonsRow
import com.dornetec.mobile.ui.common.ClickableCard
import com.dornetec.mobile.ui.common.CockpitTopBar
import com.dornetec.mobile.ui.common.DetailRow
import com.dornetec.mobile.ui.common.ListControls
import com.dornetec.mobile.ui.common.ListStateContent
import com.dornetec.mobile.ui.common.OfflineBanner
import com.dornetec.mobile.ui.common.PendingBanner
import com.dornetec.mobile.ui.common.PendingKindTag
import com.dornetec.mobile.ui.common.PendingOrOpenCard
import com.dornetec.mobile.ui.common.SectionTitle
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.bienStatusColor
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.ui.lists.OwnersViewModel
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.util.Actions

/** Écran liste des propriétaires (scaffold avec FAB de création). */
@Composable
fun ProprietairesScreen(onOpenSettings: () -> Unit, onOpen: (Int) -> Unit, onCreate: () -> Unit) {
    // The list body gets the scaffold's inner padding so it lays out below the top bar. It is also
    // used without this scaffold, which is why it carries no FAB of its own.
    Scaffold(topBar = listTopBar, floatingActionButton = { FloatingActionButton(onClick = onCreate, content = addOwnerIcon) }) { padding ->
        Box(Modifier.padding(padding)) { ProprietairesListBody(onOpen, onOpenSettings) }
    }
}

/** Corps de liste (bannières, recherche/tri, pull-to-refresh). Sans scaffold. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProprietairesListBody(
    onOpen: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: OwnersViewModel = viewModel(),
) {
    // Each flow is collected with lifecycle awareness, so any change in the filtered owners,
    // refresh state, query, sort or offline timestamp recomposes this body.
    val owners by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    val sortAsc by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        OfflineBanner(offlineSince)
        PendingBanner()
        ListControls(query, model::onQueryChange, "Rechercher un proprietaire…", sortKey,
            model.sortOptions(), model::onSortChange, sortAsc, model::toggleSortDir)
        // The pull gesture and the retry action both call model.load(). The refreshing flow drives
        // the pull indicator.
        PullToRefreshBox(refreshing, onRefresh = { model.load() }, modifier = Modifier.fillMaxSize()) {
            // The key lambda uses the owner id, and the trailing lambda draws one card per owner.
            ListStateContent(owners, { it.id }, "Aucun proprietaire.", onOpenSettings,
                onRetry = { model.load() }) { o ->
                val pk = model.pendingKind(o.id)
                // Any pending change switches the card to pending mode, where onCancel cancels
                // it. Deleted entries also show a struck-through name.
                PendingOrOpenCard(pk != PendingKind.None, onClick = { onOpen(o.id) },
                    onCancel = { model.cancelPending(o.id) }) {
                    Text(o.displayName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                        textDecoration = if (pk == PendingKind.Deleted) TextDecoration.LineThrough else null)
                    // The non-null assertion only runs after the isNullOrBlank check. A null or
                    // blank company shows no line at all.
                    if (!o.company.isNullOrBlank()) Text(o.company!!, style = MaterialTheme.typography.bodySmall)
                    // While a change is pending, the kind tag replaces the property count. For
                    // example, a deleted owner shows the tag instead of "3 bien(s)".
                    if (pk != PendingKind.None) PendingKindTag(pk)
                    else Text("${o.nbBiens} bien(s)", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.secondary)
                }
            }
        }
    }
}

/**
 * Fiche détail : actions rapides (tél/sms/mail/adresse), informations et biens liés.
 */
@Composable
fun ProprietairesDetailScreen(
    id: Int, onBack: () -> Unit, onEdit: () -> Unit, onDeleted: () -> Unit, onOpenBien: (Int) -> Unit,
    model: WriteViewModel = viewModel(),
) {
    val context = LocalContext.current
    // This reads the cache directly on each recomposition. A null result hides the edit and delete
    // actions and shows the not-found text.
    val owner = Cache.owner(id)
    var confirmDelete by remember { mutableStateOf(false) }
    val done by model.done.collectAsStateWithLifecycle()
    // The effect is keyed on done, so it re-runs whenever done changes. It calls onDeleted only
    // once the submitted delete has reported completion.
    LaunchedEffect(done) { if (done) onDeleted() }
    // Biens liés : depuis le cache, rechargés si le cache est vide (échec ignoré).
    var biens by remember { mutableStateOf(Cache.biens.filter { it.ownerId == id }) }
    // The effect is keyed on id and runs again if the screen is reused for another owner. If the
    // fetch throws, runCatching swallows the error and the filter yields an empty list, so the
    // properties section stays hidden.
    LaunchedEffect(id) {
        if (Cache.biens.isEmpty()) runCatching { model.repo.biens() }
        biens = Cache.biens.filter { it.ownerId == id }
    }

    Scaffold(
        topBar = {
            CockpitTopBar(owner?.displayName ?: "Proprietaire",
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = {
                    if (owner != null) {
                        // Both actions exist only for a loaded owner, so a delete can never be
                        // confirmed for an id the cache does not hold.
                        IconButton(onClick = onEdit, content = editIcon)
                        IconButton(onClick = { confirmDelete = true }, content = deleteIcon)
                    }
                })
        },
    ) { padding ->
        if (owner == null) {
            Text("Proprietaire introuvable.", modifier = Modifier.padding(padding).padding(24.dp))
            // The early return only leaves the content lambda. The confirmation dialog below is
            // still composed, but it can never open without the delete button.
            return@Scaffold
        }
        // Outer padding comes before verticalScroll and the 16dp padding after it. This keeps the
        // scaffold insets fixed while the inner margin scrolls with the content.
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
            // The icon/action pairs and the labels are matched by position. Adding or reordering
            // one list without the other mislabels the buttons.
            ActionButtonsRow(
                listOf(
                    Icons.Filled.Call to { Actions.call(context, owner.phone) },
                    Icons.AutoMirrored.Filled.Message to { Actions.sms(context, owner.phone) },
                    Icons.Filled.Email to { Actions.email(context, owner.email) },
                    Icons.Filled.Place to { Actions.maps(context, owner.fullAddress.ifBlank { owner.address ?: "" }) },
                ),
                listOf("Appeler", "SMS", "E-mail", "Maps"),
            )
            DetailRow("Nombre de biens", owner.nbBiens.toString())
            DetailRow("Civilite", owner.civilite)
            DetailRow("Telephone", owner.phone)
            DetailRow("E-mail", owner.email)
            DetailRow("Societe", owner.company)
            DetailRow("SIRET", owner.siret)
            DetailRow("TVA", owner.tva)
            DetailRow("Adresse", owner.fullAddress.ifBlank { owner.address ?: "" })
            DetailRow("Notes", owner.notes)
            if (biens.isNotEmpty()) {
                SectionTitle("Biens (${biens.size})")
                // The properties are re-sorted by name on every recomposition, and each card opens
                // its own property id.
                for (b in biens.sortedBy { it.name }) ClickableCard({ onOpenBien(b.id) }) {
                    Text(b.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    if (!b.city.isNullOrBlank()) Text(b.city!!, style = MaterialTheme.typography.bodySmall)
                    // The tag colour is derived from the same status string that is shown.
                    if (!b.status.isNullOrBlank()) StatusTag(b.status, bienStatusColor(b.status))
                }
            }
            // Contact secondaire : affiché si l'un des champs est renseigné.
            if (listOf(owner.contact2FirstName, owner.contact2LastName, owner.contact2Phone, owner.contact2Email)
                    .any { !it.isNullOrBlank() }) {
                SectionTitle("Contact secondaire")
                // listOfNotNull drops null parts before joining. With only a last name set, the
                // result is just that name. With both parts null, the joined "" becomes null
                // through ifBlank.
                DetailRow("Nom", listOfNotNull(owner.contact2FirstName, owner.contact2LastName)
                    .joinToString(" ").ifBlank { null })
                DetailRow("Telephone", owner.contact2Phone)
                DetailRow("E-mail", owner.contact2Email)
            }
        }
    }
    // The dialog sits outside the scaffold and is shown only while confirmDelete is true.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton({ confirmDelete = false; model.submit { deleteOwner(id) } }, content = deleteConfirmText) },
            dismissButton = { TextButton({ confirmDelete = false }, content = cancelText) },
            title = deleteDialogTitle,
            text = deleteDialogText,
        )
    }
}
