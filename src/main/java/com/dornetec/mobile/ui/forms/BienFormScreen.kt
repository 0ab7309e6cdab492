package com.dornetec.mobile.ui.forms

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.BienForm
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.network.Owner

/**
 * Création / modification d'un bien. Le propriétaire est obligatoire à la création ;
 * [initialOwnerId] le présélectionne (prospect converti, nouveau propriétaire).
 */
@Composable
fun BienFormScreen(
    bienId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    initialOwnerId: Int? = null,
    model: WriteViewModel = viewModel(),
) {
    val form = remember {
        mutableStateOf(bienId?.let { Cache.bien(it) }?.let { BienForm.from(it) } ?: BienForm(ownerId = initialOwnerId))
    }
    val f = form.value
    var owners by remember { mutableStateOf(Cache.owners) }
    LaunchedEffect(Unit) { owners = runCatching { model.repo.owners() }.getOrDefault(owners) }

    // Un propriétaire encore en file (id temporaire négatif) n'est pas dans la liste du serveur.
    val ownerLabel = { id: Int ->
        owners.firstOrNull { it.id == id }?.displayName ?: if (id < 0) "Nouveau proprietaire (en attente)" else "#$id"
    }
    FormScaffold(
        if (bienId == null) "Nouveau bien" else "Modifier le bien", onBack, model, onSaved,
        onSave = { model.submit { if (bienId == null) bienCreateAction(this, form) else bienUpdateAction(this, bienId, form) } },
    ) {
        ChoiceField("Proprietaire", owners.map(Owner::id), f.ownerId, ownerLabel) { form.value = f.copy(ownerId = it) }
        FormTextField("Nom", f.name, { form.value = f.copy(name = it) })
        FormTextField("Adresse", f.address, { form.value = f.copy(address = it) })
        FormTextField("Code postal", f.postalCode, { form.value = f.copy(postalCode = it) })
        FormTextField("Ville", f.city, { form.value = f.copy(city = it) })
        ChoiceField("Type", Constants.PROPERTY_TYPES, f.propertyType, { it }) { form.value = f.copy(propertyType = it) }
        FormTextField("Capacite (personnes)", f.capacity, { form.value = f.copy(capacity = it) }, KeyboardType.Number)
        FormTextField("Commission (%)", f.commissionRate, { form.value = f.copy(commissionRate = it) }, KeyboardType.Decimal)
        ChoiceField("Statut", Constants.PROPERTY_STATUSES, f.status, Constants::propertyStatusLabel) { form.value = f.copy(status = it) }
        FormTextField("Notes", f.notes, { form.value = f.copy(notes = it) }, singleLine = false)
    }
}
