package com.dornetec.mobile.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.ui.lists.ListState
import com.dornetec.mobile.ui.lists.PendingKind
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// Pièces partagées des écrans ; leurs textes fixes sont dans ComposableSingletonsComponents.
private typealias Texts = ComposableSingletonsComponents

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CockpitTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = Texts.emptySlot,
    actions: @Composable RowScope.() -> Unit = Texts.emptyActions,
) {
    TopAppBar(
        title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        navigationIcon = navigationIcon,
        actions = actions,
    )
}

/** Bandeau "hors ligne" : la liste vient de la copie enregistrée à [offlineSince]. */
@Composable
fun OfflineBanner(offlineSince: Long?) {
    if (offlineSince == null) return
    val since = SimpleDateFormat("dd/MM HH:mm", Locale.FRANCE).format(Date(offlineSince))
    Surface(color = MaterialTheme.colorScheme.secondaryContainer, modifier = Modifier.fillMaxWidth()) {
        Text(
            "Hors ligne : donnees enregistrees le $since",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}

/** Écritures en file : nombre en attente / en échec, liste, envoi, réessai et abandon. */
@Composable
fun PendingBanner() {
    val ops by Outbox.ops.collectAsStateWithLifecycle()
    if (ops.isEmpty()) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val syncing = remember { mutableStateOf(false) }
    var showList by remember { mutableStateOf(false) }
    val failed = ops.count { it.error != null }
    val waiting = ops.size - failed
    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 2.dp)) {
            if (waiting > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$waiting ecriture(s) en attente", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { showList = true }, content = Texts.viewLabel)
                TextButton(onClick = { scope.launch { pendingBannerFlush(context, syncing) } }, enabled = !syncing.value) {
                    Text("Envoyer")
                }
            }
            if (failed > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Texts.failedWritesTitle() }
                Text("$failed", color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(end = 4.dp))
            }
            // The actions have their own line, so the label above keeps the whole width.
            if (failed > 0) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Without waiting writes, the list (and the errors in it) opens from this row.
                if (waiting == 0) TextButton(onClick = { showList = true }, content = Texts.viewLabel)
                TextButton(onClick = { scope.launch { pendingBannerRetryFlush(context, syncing) } }, content = Texts.retryAllLabel)
                TextButton(onClick = { Outbox.discardFailed() }, content = Texts.discardAllLabel)
            }
        }
    }
    if (showList) {
        AlertDialog(
            onDismissRequest = { showList = false },
            confirmButton = { TextButton(onClick = { showList = false }, content = Texts.closeLabel) },
            title = { Text("Ecritures en file") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    ops.forEach { Text("•  ${it.label}" + (it.error?.let { e -> " ($e)" } ?: "")) }
                }
            },
        )
    }
}

/** Recherche (avec effacement), clé de tri, sens du tri, et un emplacement libre ([extra]). */
@Composable
fun ListControls(
    query: String,
    onQueryChange: (String) -> Unit,
    searchPlaceholder: String,
    sortKey: String,
    sortOptions: List<String>,
    onSortChange: (String) -> Unit,
    sortAsc: Boolean,
    onToggleDir: () -> Unit,
    extra: @Composable () -> Unit = Texts.emptySlot,
) {
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        OutlinedTextField(
            value = query,
            onValueChange = onQueryChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(searchPlaceholder) },
            leadingIcon = Texts.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                { IconButton(onClick = { onQueryChange("") }, content = Texts.clearSearchIcon) }
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box {
                TextButton(onClick = { menu = true }) { Text("Tri : $sortKey") }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    sortOptions.forEach { o ->
                        DropdownMenuItem(text = { Text(o) }, onClick = { menu = false; onSortChange(o) })
                    }
                }
            }
            IconButton(onClick = onToggleDir) {
                Icon(
                    if (sortAsc) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                    contentDescription = if (sortAsc) "Tri croissant" else "Tri decroissant",
                )
            }
            Spacer(Modifier.weight(1f))
            extra()
        }
    }
}

/** Chargement, erreur (réessayer / réglages), liste vide ou liste paresseuse des éléments. */
@Suppress("UNCHECKED_CAST")
@Composable
fun <T> ListStateContent(
    itemsState: ListState<T>,
    keyOf: (T) -> Any,
    emptyMsg: String,
    onOpenSettings: () -> Unit,
    onRetry: () -> Unit,
    itemContent: @Composable (T) -> Unit,
) {
    when (itemsState) {
        ListState.Loading -> CenteredMessage { Texts.loadingIndicator() }
        is ListState.Error -> CenteredMessage {
            ErrorActions(itemsState.message, onRetry, onOpenSettings, Texts.retryLabel, Texts.openSettingsLabel)
        }
        is ListState.Success -> {
            val items = itemsState.items
            if (items.isEmpty()) CenteredMessage { Text(emptyMsg, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            else {
                val key = ListStateItemKey({ keyOf(it as T) }, items)
                val contentType = ListStateItemContentType(ListStateDefaultContentType, items)
                val content = ListStateItemContent(items) { itemContent(it as T) }
                // A queued creation lands on top: bring it into view when the list was at its top.
                val listState = rememberLazyListState()
                LaunchedEffect(key(0)) { if (listState.firstVisibleItemIndex <= 1) listState.scrollToItem(0) }
                LazyColumn(Modifier.fillMaxSize(), listState, PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(items.size, key = key, contentType = contentType) { index -> content(this, index) }
                }
            }
        }
    }
}

/** Zone défilable (pour le tirer-pour-rafraîchir) centrée sur son contenu. */
@Composable
internal fun CenteredMessage(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
internal fun ErrorActions(
    message: String,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
    retryLabel: @Composable RowScope.() -> Unit,
    settingsLabel: @Composable RowScope.() -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        Button(onClick = onRetry, content = retryLabel)
        OutlinedButton(onClick = onOpenSettings, content = settingsLabel)
    }
}

/** Carte qui ouvre l'élément ; pour une écriture en attente, propose d'annuler son envoi. */
@Composable
fun PendingOrOpenCard(
    pending: Boolean,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    var ask by remember { mutableStateOf(false) }
    ClickableCard(onClick = { if (pending) ask = true else onClick() }, content = content)
    if (ask) {
        AlertDialog(
            onDismissRequest = { ask = false },
            confirmButton = { TextButton(onClick = { ask = false; onCancel() }, content = Texts.cancelSendLabel) },
            dismissButton = { TextButton(onClick = { ask = false }, content = Texts.closeLabel) },
            title = Texts.pendingWriteTitle,
            text = Texts.cancelSendQuestion,
        )
    }
}

@Composable
fun ClickableCard(onClick: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Column(Modifier.padding(12.dp), content = content)
    }
}

@Composable
fun PendingKindTag(kind: PendingKind) {
    when (kind) {
        PendingKind.Created -> StatusTag("Creation en attente", PendingColor)
        PendingKind.Modified -> StatusTag("Modification en attente", PendingColor)
        PendingKind.Deleted -> StatusTag("Suppression en attente", Color(0xFFC62828))
        PendingKind.None -> Unit
    }
}

@Composable
fun PendingTag() = StatusTag("En attente", PendingColor)

@Composable
fun StatusTag(text: String?, color: Color) =
    ColoredLabel(text, color, MaterialTheme.typography.labelSmall, Modifier.padding(top = 4.dp), PaddingValues(8.dp, 2.dp))

@Composable
fun StatusChip(text: String?, color: Color) =
    ColoredLabel(text, color, MaterialTheme.typography.labelLarge, Modifier.padding(bottom = 8.dp), PaddingValues(12.dp, 6.dp))

/** Étiquette colorée ; rien quand le texte est vide. */
@Composable
private fun ColoredLabel(text: String?, color: Color, style: TextStyle, modifier: Modifier, padding: PaddingValues) {
    if (text.isNullOrBlank()) return
    Surface(color = color.copy(alpha = 0.15f), shape = MaterialTheme.shapes.small, modifier = modifier) {
        Text(text, color = color, style = style, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(padding))
    }
}

/** Libellé + valeur ; rien quand la valeur est vide. */
@Composable
fun DetailRow(label: String, value: String?) {
    if (value.isNullOrBlank()) return
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
fun SectionTitle(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 16.dp, bottom = 6.dp))
}

/** Boutons d'action (appel, SMS, e-mail, carte…) avec leur libellé dessous. */
@Composable
fun ActionButtonsRow(actions: List<Pair<ImageVector, () -> Unit>>, labels: List<String>) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        actions.forEachIndexed { i, (icon, onClick) ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                FilledTonalIconButton(onClick = onClick) { Icon(icon, contentDescription = labels.getOrNull(i)) }
                Text(labels.getOrElse(i) { "" }, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
fun YearDropdown(year: Int, years: List<Int>, onYearChange: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("Annee : $year") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            years.forEach { y -> DropdownMenuItem(text = { Text("$y") }, onClick = { open = false; onYearChange(y) }) }
        }
    }
}

/** Années présentes dans les dates des éléments, plus l'année choisie, de la plus récente à la plus ancienne. */
fun <T> availableYears(items: ListState<T>, year: Int, dateOf: (T) -> String?): List<Int> {
    val present = (items as? ListState.Success)?.items.orEmpty().mapNotNull { dateOf(it)?.take(4)?.toIntOrNull() }
    return (present + year).distinct().sortedDescending()
}

private val PendingColor = Color(0xFF6A1B9A)
private val Grey = Color(0xFF616161)

fun bienStatusColor(status: String?): Color = when (status?.lowercase()) {
    "actif" -> Color(0xFF2E7D32)
    "en_pause" -> Color(0xFFE65100)
    "resilie" -> Color(0xFFC62828)
    else -> Grey
}

fun receiptStatusColor(status: String?): Color = when (status?.lowercase()) {
    "a_valider" -> Color(0xFFE65100)
    "valide" -> Color(0xFF1565C0)
    "refuse" -> Color(0xFFC62828)
    "rembourse" -> Color(0xFF2E7D32)
    else -> Grey
}

fun stageColor(stage: String?): Color = when (stage) {
    "Prospect" -> Grey
    "Contacte" -> Color(0xFF1565C0)
    "Reponse" -> Color(0xFF00838F)
    "RDV" -> Color(0xFF6A1B9A)
    "Proposition" -> Color(0xFFE65100)
    "Signe" -> Color(0xFF2E7D32)
    "Perdu" -> Color(0xFFC62828)
    else -> Grey
}
