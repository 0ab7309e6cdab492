/*
 * Shared pieces for the edit screens. FormScaffold frames a form with a top bar and back button, a
 * scrolling column of the caller's fields, the error text and a save button. It reacts to the
 * saving, error and done flows of a WriteViewModel. FormTextField, ChoiceField and SwitchField
 * hold no value of their own: they show what the caller passes and report edits through callbacks,
 * so the screen's state decides what is displayed.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dornetec.mobile.ui.common.CockpitTopBar

/**
 * Cadre commun des formulaires : barre avec retour, champs défilants, erreur et bouton Enregistrer ;
 * [onSaved] quand l'enregistrement par [model] a abouti.
 */
@Composable
internal fun FormScaffold(
    title: String,
    onBack: () -> Unit,
    model: WriteViewModel,
    onSaved: () -> Unit,
    onSave: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least started. While
    // saving is true, the button is disabled and its label changes.
    val saving by model.saving.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val done by model.done.collectAsStateWithLifecycle()
    // The effect restarts each time done changes and calls onSaved only when done is true,
    // including at first composition if done is already true.
    LaunchedEffect(done) { if (done) onSaved() }
    // The Scaffold padding is applied before the scroll so the fields start below the top bar.
    Scaffold(topBar = {
        CockpitTopBar(title, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Retour") }
        })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            content()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while saving, so a second tap cannot start another save.
            Button(onClick = onSave, enabled = !saving, modifier = Modifier.fillMaxWidth()) {
                Text(if (saving) "Enregistrement…" else "Enregistrer")
            }
        }
    }
}

/**
 * Because value comes from the caller, a typed character appears only once onChange has updated
 * the caller's state. keyboardType only picks the keyboard layout and checks nothing.
 */
@Composable
internal fun FormTextField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    singleLine: Boolean = true,
) {
    OutlinedTextField(
        value = value, onValueChange = onChange, label = { Text(label) }, singleLine = singleLine,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType), modifier = Modifier.fillMaxWidth(),
    )
}

/** Choix dans une liste : un bouton "Libellé : valeur" qui ouvre le menu des options. */
@Composable
internal fun <T> ChoiceField(
    label: String,
    options: List<T>,
    selected: T?,
    labelOf: (T) -> String,
    onSelect: (T) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            // A null selection or a blank label both show a dash; for example, an empty civilite
            // gives "Civilite : —".
            Text("$label : ${selected?.let(labelOf)?.ifBlank { "—" } ?: "—"}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an option closes the menu before onSelect runs; blank option labels also
            // appear as a dash.
            options.forEach { o ->
                DropdownMenuItem(text = { Text(labelOf(o).ifBlank { "—" }) }, onClick = { open = false; onSelect(o) })
            }
        }
    }
}

@Composable
internal fun SwitchField(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label the remaining width and pushes the switch to the end of the
        // row.
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
