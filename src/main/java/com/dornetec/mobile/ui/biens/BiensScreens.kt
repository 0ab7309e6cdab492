/*
 * Compose screens for properties ("biens"): a searchable, sortable list with pull-to-refresh, a
 * detail view with owner contact actions and deletion, and a notes section for the current month.
 * The list reads all of its state from BiensViewModel flows and sends user input back through the
 * model's callbacks. The detail screen reads the property from Cache and deletes it through
 * WriteViewModel.submit; navigation away happens only once the model's done flag turns true. The
 * notes section reloads whenever the id or the RefreshBus notes value changes, and lists local
 * pending notes ahead of online ones. NoteEditor is one dialog used to add, edit or delete a note.
 */
package com.dornetec.mobile.ui.biens

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.data.WriteRepository
import com.dornetec.mobile.data.today
import com.dornetec.mobile.network.Note
import com.dornetec.mobile.network.Property
import com.dornetec.mobile.network.fullAddress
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
import com.dornetec.mobile.ui.common.PendingTag
import com.dornetec.mobile.ui.common.SectionTitle
import com.dornetec.mobile.ui.common.StatusChip
import com.dornetec.mobile.ui.common.StatusTag
import com.dornetec.mobile.ui.common.bienStatusColor
import com.dornetec.mobile.ui.forms.WriteViewModel
import com.dornetec.mobile.ui.lists.BiensViewModel
import com.dornetec.mobile.ui.lists.PendingKind
import com.dornetec.mobile.util.Actions
import kotlinx.coroutines.launch

/**
 * Hosts the list body inside a Scaffold whose top bar has no navigation icon and no actions. The
 * floating button only calls onCreate. The Scaffold padding goes on the Box so the list is not
 * drawn under the bars.
 */
@Composable
fun BiensScreen(
    onOpenSettings: () -> Unit,
    onOpen: (Int) -> Unit,
    onCreate: () -> Unit,
) {
    Scaffold(
        topBar = { CockpitTopBar("Biens", navigationIcon = {}, actions = {}) },
        floatingActionButton = {
            FloatingActionButton(onClick = onCreate) {
                Icon(Icons.Filled.Add, "Nouveau bien")
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) { BiensListBody(onOpen, onOpenSettings) }
    }
}

/**
 * The opt-in covers PullToRefreshBox, which is marked as experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BiensListBody(
    onOpen: (Int) -> Unit,
    onOpenSettings: () -> Unit,
    model: BiensViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Each of
    // these values therefore updates only while the screen is visible.
    val items by model.visible.collectAsStateWithLifecycle()
    val refreshing by model.refreshing.collectAsStateWithLifecycle()
    val query by model.query.collectAsStateWithLifecycle()
    val sortKey by model.sortKey.collectAsStateWithLifecycle()
    val ascending by model.sortAsc.collectAsStateWithLifecycle()
    val offlineSince by model.offlineSince.collectAsStateWithLifecycle()

    Column(Modifier.fillMaxSize()) {
        OfflineBanner(offlineSince)
        PendingBanner()
        // ListControls only forwards query, sort key and sort direction changes to the model.
        // Filtering and sorting happen there, and the result comes back through the visible flow.
        ListControls(
            query = query, onQueryChange = model::onQueryChange,
            searchPlaceholder = "Rechercher un bien…",
            sortKey = sortKey, sortOptions = model.sortOptions(), onSortChange = model::onSortChange,
            sortAsc = ascending, onToggleDir = model::toggleSortDir,
        )
        // Pull-to-refresh and the retry button both call model.load(). The refreshing flow
        // controls the spinner.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { model.load() },
            modifier = Modifier.fillMaxSize(),
        ) {
            // Each item is keyed by its id (a lazy list key must fit in a Bundle).
            ListStateContent(
                itemsState = items,
                keyOf = { it.id },
                emptyMsg = "Aucun bien.",
                onOpenSettings = onOpenSettings,
                onRetry = { model.load() },
            ) { b ->
                val kind = model.pendingKind(b.id)
                // The card is told whether this property has a pending local change and gets two
                // callbacks: one opens it by id, the other cancels its pending change.
                PendingOrOpenCard(kind != PendingKind.None, { onOpen(b.id) }, { model.cancelPending(b.id) }) {
                    // A property with a pending deletion keeps its place in the list but its name
                    // is struck through.
                    Text(
                        b.name, fontWeight = FontWeight.Bold,
                        textDecoration = if (kind == PendingKind.Deleted) TextDecoration.LineThrough else null,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // Null or blank city and owner fields are left out instead of showing an empty
                    // line.
                    if (!b.city.isNullOrBlank()) Text(b.city, style = MaterialTheme.typography.bodySmall)
                    if (!b.proprietaire.isNullOrBlank()) Text(b.proprietaire, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.secondary)
                    // The status tag and the pending tag are mutually exclusive. Any pending kind
                    // replaces the status with a tag naming that kind.
                    if (kind == PendingKind.None) StatusTag(Constants.propertyStatusLabel(b.status), bienStatusColor(b.status))
                    else PendingKindTag(kind)
                }
            }
        }
    }
}

/**
 * Shows one property by id, with edit and delete actions. Deletion goes through WriteViewModel;
 * onDeleted runs only after the model reports done.
 */
@Composable
fun BiensDetailScreen(
    id: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    model: WriteViewModel = viewModel(),
) {
    val ctx = LocalContext.current
    // Read directly from Cache during composition. A null result shows the "introuvable" message
    // and hides the edit and delete icons.
    val bien = Cache.bien(id)
    // remember, not rememberSaveable, so an open confirmation dialog does not survive a
    // configuration change.
    var confirmDelete by remember { mutableStateOf(false) }

    val done by model.done.collectAsStateWithLifecycle()
    // The effect reruns whenever done changes but acts only when it is true. On this screen the
    // only submit is the deletion, so true means the delete has completed.
    LaunchedEffect(done) { if (done) onDeleted() }

    Scaffold(
        topBar = {
            CockpitTopBar(bien?.name ?: "Bien", navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
            }, actions = {
                if (bien != null) {
                    // Edit and delete appear only when the cached property exists, so onEdit is
                    // never offered for a missing id.
                    IconButton(onClick = onEdit) { Icon(Icons.Filled.Edit, "Modifier") }
                    IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Filled.Delete, "Supprimer") }
                }
            })
        },
    ) { padding ->
        if (bien == null) {
            Text("Bien introuvable.", modifier = Modifier.padding(padding).padding(24.dp))
        } else {
            // The address is built from three parts. When the result is blank the itinerary button
            // is hidden, so Actions.maps never receives an empty address.
            val adresse = fullAddress(bien.address, bien.postalCode, bien.city)
            Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp)) {
                StatusChip(Constants.propertyStatusLabel(bien.status), bienStatusColor(bien.status))
                // ActionButtonsRow pairs each icon and action with the label at the same index, so
                // both lists must stay the same length and order.
                if (adresse.isNotBlank()) ActionButtonsRow(listOf(Icons.Filled.Place to { Actions.maps(ctx, adresse) }), listOf("Itineraire"))
                DetailRow("Adresse", adresse)
                DetailRow("Type", bien.propertyType)
                // A null capacity or commission stays null instead of becoming "null personnes".
                // For example, capacity 4 gives "4 personnes" and commission 15 gives "15 %".
                DetailRow("Capacite", bien.capacity?.let { "$it personnes" })
                DetailRow("Commission", bien.commissionRate?.let { "$it %" })
                DetailRow("Debut de contrat", bien.contractStart)
                DetailRow("Fin de contrat", bien.contractEnd)
                DetailRow("Statut", Constants.propertyStatusLabel(bien.status))
                DetailRow("Notes", bien.notes)

                SectionTitle("Proprietaire")
                DetailRow("Nom", bien.proprietaire)
                // The row appears when at least one of phone or email is non-blank. All three
                // buttons are then shown together.
                if (!bien.ownerPhone.isNullOrBlank() || !bien.ownerEmail.isNullOrBlank()) {
                    ActionButtonsRow(
                        listOf(
                            Icons.Filled.Call to { Actions.call(ctx, bien.ownerPhone) },
                            Icons.AutoMirrored.Filled.Message to { Actions.sms(ctx, bien.ownerPhone) },
                            Icons.Filled.Email to { Actions.email(ctx, bien.ownerEmail) },
                        ),
                        listOf("Appeler", "SMS", "E-mail"),
                    )
                }
                DetailRow("Telephone proprio", bien.ownerPhone)
                DetailRow("E-mail proprio", bien.ownerEmail)

                // The notes section shares the same WriteRepository that performs the deletion.
                BienNotesSection(id, model.repo)
            }
        }
    }

    // The dialog sits outside the Scaffold content, so it can show over either branch. Confirming
    // closes it first and then submits the deletion; the done effect above handles navigation.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = { TextButton(onClick = { confirmDelete = false; model.submit { deleteBien(this, id) } }) { Text("Supprimer") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler") } },
            title = { Text("Supprimer ce bien ?") },
            text = { Text("Le bien sera supprimé.") },
        )
    }
}

// ────────────────────────────── Notes du bien ──────────────────────────────

@Composable
private fun BienNotesSection(id: Int, repo: WriteRepository) {
    // The first seven characters of today() are computed once per composition. The month shown and
    // queried therefore stays fixed while the section stays on screen.
    val period = remember { today().take(7) }
    // The value itself is unused. It serves only as an effect key so that every new emission
    // reloads the notes.
    val notesVersion by RefreshBus.notes.collectAsStateWithLifecycle()
    // Coroutines launched here are cancelled when the section leaves the composition.
    val scope = rememberCoroutineScope()
    var notes by remember { mutableStateOf(emptyList<Note>()) }
    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Note?>(null) }

    // A change of id or notesVersion cancels any running load and starts a new one.
    LaunchedEffect(id, notesVersion) {
        // A failed online fetch becomes an empty list, so pending local notes are still shown when
        // offline.
        val enLigne = runCatching { repo.notes(id, period) }.getOrDefault(emptyList())
        // Pending notes come first, followed by the notes fetched online.
        notes = repo.pendingNotes(id, period) + enLigne
    }

    SectionTitle("Notes du mois ($period)")
    if (notes.isEmpty()) {
        Text("Aucune note pour ce mois.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    } else {
        notes.forEach { n ->
            val enAttente = n.id < 0
            ClickableCard(onClick = { if (!enAttente) editing = n }) {
                Text(n.text ?: "", style = MaterialTheme.typography.bodyMedium)
                Row(Modifier.fillMaxWidth().padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Only notes whose source is exactly "vocal" get the microphone marker.
                    if (n.source == "vocal") Text("🎤 ", style = MaterialTheme.typography.labelSmall)
                    // Only the first ten characters of createdAt are shown; a null value shows
                    // nothing.
                    if (enAttente) PendingTag() else Text(n.createdAt?.take(10) ?: "", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
    OutlinedButton(onClick = { adding = true }, modifier = Modifier.padding(top = 6.dp)) { Text("+ Ajouter une note") }

    if (adding) {
        // Saving closes the dialog before the add is launched, so a slow or failing repository
        // call does not keep it open.
        NoteEditor(
            title = "Nouvelle note",
            initial = "",
            onDismiss = { adding = false },
            onSave = { t, s -> adding = false; scope.launch { addBienNote(repo, id, period, t, s) } },
        )
    }
    // For an existing note the source argument is ignored on update, and a delete button is
    // offered.
    editing?.let { n ->
        NoteEditor(
            title = "Note",
            initial = n.text ?: "",
            onDismiss = { editing = null },
            onSave = { t, _ -> editing = null; scope.launch { updateBienNote(repo, n, t) } },
            onDelete = { editing = null; scope.launch { deleteBienNote(repo, n) } },
        )
    }
}

/**
 * Dialog for entering note text by typing or by system speech recognition. onSave receives the
 * text and a source of "vocal" or "ecrit".
 */
@Composable
private fun NoteEditor(
    title: String,
    initial: String,
    onDismiss: () -> Unit,
    onSave: (text: String, source: String) -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Seeded from initial only on first composition. A fresh value is picked up because the
    // callers compose a new editor each time the dialog opens.
    var text by remember { mutableStateOf(initial) }
    // Becomes true once any dictation adds text and never resets. A note that is dictated and then
    // retyped is still saved as "vocal".
    var vocal by remember { mutableStateOf(false) }
    // Dictée vocale via l'activité de reconnaissance vocale du système.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Takes the first entry of the recognizer's result list. Missing data or an empty list
            // gives null, and the result is dropped.
            val r = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            // Dictated text replaces blank text or is appended after a space. For example, "Fuite"
            // followed by dictated "sous évier" becomes "Fuite sous évier".
            if (!r.isNullOrBlank()) { text = if (text.isBlank()) r else "$text $r"; vocal = true }
        }
    }

    // Saving is a no-op while the text is blank, so the dialog stays open and onSave never
    // receives blank text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { if (text.isNotBlank()) onSave(text, if (vocal) "vocal" else "ecrit") }) { Text("Enregistrer") }
        },
        dismissButton = {
            Row {
                // Delete is shown only when the caller passes onDelete, which in this file is only
                // for an existing note.
                if (onDelete != null) TextButton(onClick = onDelete) { Text("Supprimer") }
                TextButton(onClick = onDismiss) { Text("Annuler") }
            }
        },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = text, onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().height(150.dp),
                    placeholder = { Text("Votre note…") },
                )
                // Asks the system recognizer for free-form French speech with a prompt. The result
                // returns through speechLauncher above.
                OutlinedButton(onClick = {
                    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR")
                        putExtra(RecognizerIntent.EXTRA_PROMPT, "Dictez votre note…")
                    }
                    runCatching { speechLauncher.launch(intent) } // échec du lancement ignoré
                }, modifier = Modifier.padding(top = 8.dp)) { Text("Dicter (vocal)") }
            }
        },
    )
}
