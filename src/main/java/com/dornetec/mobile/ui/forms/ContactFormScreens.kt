/*
 * Two Compose screens create or edit a prospect or an owner. Each keeps the whole form as one
 * immutable value in remembered state. Every field callback replaces that value with a copy that
 * changes one property, which recomposes the screen. FormScaffold supplies the save button, the
 * error text and the return after a finished save, while saving itself goes through
 * WriteViewModel. Creating an owner takes its own path, whose callback opens a dialog.
 */
package com.dornetec.mobile.ui.forms

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.OwnerForm
import com.dornetec.mobile.data.ProspectForm
import com.dornetec.mobile.ui.common.SectionTitle

/** Création / modification d'un prospect. */
@Composable
fun ProspectFormScreen(
    prospectId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    model: WriteViewModel = viewModel(),
) {
    // Built once when the screen enters composition: the cached prospect converted with
    // ProspectForm.from, or an empty ProspectForm when the id is null or not in Cache. Because of
    // remember, later cache changes do not overwrite what is being typed.
    val form = remember { mutableStateOf(prospectId?.let { Cache.prospect(it) }?.let { ProspectForm.from(it) } ?: ProspectForm()) }
    // Each callback below copies from f; since every change recomposes, f is current at the next
    // edit.
    val f = form.value

    // Title, onBack, model and onSaved are passed by position. The save lambda passes the receiver
    // supplied by submit and the holder form, not f, to the action, which therefore reads the form
    // as it is when the action runs.
    FormScaffold(
        if (prospectId == null) "Nouveau prospect" else "Modifier le prospect", onBack, model, onSaved,
        onSave = {
            model.submit { if (prospectId == null) prospectCreateAction(this, form) else prospectUpdateAction(this, prospectId, form) }
        },
    ) {
        ChoiceField("Civilite", Constants.CIVILITES, f.civilite, { it }) { form.value = f.copy(civilite = it) }
        FormTextField("Prenom", f.firstName, { form.value = f.copy(firstName = it) })
        FormTextField("Nom", f.lastName, { form.value = f.copy(lastName = it) })
        FormTextField("E-mail", f.email, { form.value = f.copy(email = it) }, KeyboardType.Email)
        FormTextField("Telephone", f.phone, { form.value = f.copy(phone = it) }, KeyboardType.Phone)
        FormTextField("Societe", f.company, { form.value = f.copy(company = it) })
        FormTextField("SIRET", f.siret, { form.value = f.copy(siret = it) })
        FormTextField("TVA", f.tva, { form.value = f.copy(tva = it) })
        FormTextField("Adresse", f.address, { form.value = f.copy(address = it) })
        FormTextField("Code postal", f.postalCode, { form.value = f.copy(postalCode = it) })
        FormTextField("Ville", f.city, { form.value = f.copy(city = it) })
        ChoiceField("Etape", Constants.CRM_STAGES, f.stage, { it }) { form.value = f.copy(stage = it) }
        FormTextField("Source", f.source, { form.value = f.copy(source = it) })
        FormTextField("Prochaine action", f.nextAction, { form.value = f.copy(nextAction = it) })
        // singleLine = false lets the notes span several lines.
        FormTextField("Notes", f.notes, { form.value = f.copy(notes = it) }, singleLine = false)
    }
}

/**
 * Création / modification d'un propriétaire. Après une création, propose d'ajouter un bien pour
 * ce propriétaire ([onServiceBien], avec son id, temporaire s'il est encore en file).
 */
@Composable
fun OwnerFormScreen(
    ownerId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    onServiceBien: ((Int) -> Unit)? = null,
    model: WriteViewModel = viewModel(),
) {
    // Same start as the prospect screen, using Cache.owner and OwnerForm.from, with an empty
    // OwnerForm as the fallback.
    val form = remember { mutableStateOf(ownerId?.let { Cache.owner(it) }?.let { OwnerForm.from(it) } ?: OwnerForm()) }
    val f = form.value
    // Holds the id reported by an owner creation; while it is non-null, the dialog at the end of
    // the screen is shown.
    var createdId by remember { mutableStateOf<Int?>(null) }

    // Creation hands the snapshot f to createOwnerThenMaybeBien and keeps the id it reports in
    // createdId. An update goes through submit with the holder form, as for prospects.
    FormScaffold(
        if (ownerId == null) "Nouveau proprietaire" else "Modifier le proprietaire", onBack, model, onSaved,
        onSave = {
            if (ownerId == null) model.createOwnerThenMaybeBien(f) { createdId = it }
            else model.submit { ownerUpdateAction(this, ownerId, form) }
        },
    ) {
        ChoiceField("Civilite", Constants.CIVILITES, f.civilite, { it }) { form.value = f.copy(civilite = it) }
        FormTextField("Prenom", f.firstName, { form.value = f.copy(firstName = it) })
        FormTextField("Nom", f.lastName, { form.value = f.copy(lastName = it) })
        FormTextField("E-mail", f.email, { form.value = f.copy(email = it) }, KeyboardType.Email)
        FormTextField("Telephone", f.phone, { form.value = f.copy(phone = it) }, KeyboardType.Phone)
        FormTextField("Societe", f.company, { form.value = f.copy(company = it) })
        FormTextField("SIRET", f.siret, { form.value = f.copy(siret = it) })
        FormTextField("TVA", f.tva, { form.value = f.copy(tva = it) })
        FormTextField("Adresse", f.address, { form.value = f.copy(address = it) })
        FormTextField("Code postal", f.postalCode, { form.value = f.copy(postalCode = it) })
        FormTextField("Ville", f.city, { form.value = f.copy(city = it) })
        FormTextField("Notes", f.notes, { form.value = f.copy(notes = it) }, singleLine = false)
        SectionTitle("Contact secondaire")
        FormTextField("Prenom (contact 2)", f.contact2FirstName, { form.value = f.copy(contact2FirstName = it) })
        FormTextField("Nom (contact 2)", f.contact2LastName, { form.value = f.copy(contact2LastName = it) })
        FormTextField("Telephone (contact 2)", f.contact2Phone, { form.value = f.copy(contact2Phone = it) }, KeyboardType.Phone)
        FormTextField("E-mail (contact 2)", f.contact2Email, { form.value = f.copy(contact2Email = it) }, KeyboardType.Email)
    }

    // Every way out of the dialog clears createdId first, which hides it. The confirm button calls
    // onServiceBien with the id. When that callback is absent, the ?. call yields null and the
    // elvis falls back to onSaved, so the screen still closes.
    createdId?.let { id ->
        AlertDialog(
            onDismissRequest = { createdId = null; onSaved() },
            title = { Text("Proprietaire cree ✓") },
            text = { Text("Voulez-vous ajouter un bien pour ce proprietaire maintenant ?") },
            confirmButton = {
                TextButton(onClick = { createdId = null; onServiceBien?.invoke(id) ?: onSaved() }) { Text("Ajouter un bien") }
            },
            dismissButton = { TextButton(onClick = { createdId = null; onSaved() }) { Text("Plus tard") } },
        )
    }
}
