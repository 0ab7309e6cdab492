/*
 * Screen to create or edit an expense receipt. The form starts from the cached receipt, or from an
 * empty one tied to preselectTripId. The category list starts from Cache and is then refreshed
 * from the repository. A captured photo is parsed into field values, a supplier change triggers a
 * delayed category suggestion, and on save the photo is turned into Base64 and handed to
 * submitReceipt with the form.
 */
package com.dornetec.mobile.ui.forms

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.ReceiptForm
import com.dornetec.mobile.util.ImageUtils
import com.dornetec.mobile.util.ReceiptOcr
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Création / modification d'un frais. La photo du ticket (caméra du système) est lue par OCR pour
 * préremplir fournisseur, montant et date, et part avec l'enregistrement.
 */
@Composable
fun ReceiptFormScreen(
    receiptId: Int?,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    preselectTripId: Int? = null,
    model: WriteViewModel = viewModel(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val form = remember {
        mutableStateOf(receiptId?.let { Cache.receipt(it) }?.let { ReceiptForm.from(it) } ?: ReceiptForm(tripId = preselectTripId))
    }
    val f = form.value
    var categories by remember { mutableStateOf(Cache.categories) }
    // Runs once; if the repository call throws, the cached list stays.
    LaunchedEffect(Unit) { categories = runCatching { model.repo.categories() }.getOrDefault(categories) }
    var photo by remember { mutableStateOf<Uri?>(null) }
    // TakePicture reports only success, so the target URI of the current capture is kept here
    // until the result arrives. photo changes only on success, so a cancelled retake keeps the
    // earlier photo.
    var pendingUri by remember { mutableStateOf<Uri?>(null) }
    var ocrText by remember { mutableStateOf("") }

    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = pendingUri
        if (ok && uri != null) {
            photo = uri
            scope.launch {
                // An OCR failure yields empty text, which still goes through parse.
                val text = runCatching { ImageUtils.ocr(context, uri) }.getOrDefault("")
                ocrText = text
                val r = ReceiptOcr.parse(text)
                // Reads form.value rather than f because this runs after OCR, when f may be stale.
                // A field the parser did not find keeps its current value: if only an amount is
                // found, supplier and date stay unchanged.
                form.value = form.value.copy(
                    supplier = r.supplier ?: form.value.supplier,
                    amountTtc = r.amount ?: form.value.amountTtc,
                    date = r.date ?: form.value.date,
                )
            }
        }
    }
    // Suggestion de catégorie dès que le fournisseur est saisi (catégorie encore vide).
    LaunchedEffect(f.supplier) {
        if (f.supplier.isBlank() || f.category.isNotBlank()) return@LaunchedEffect
        // Each supplier change cancels the previous run, so this 400 ms wait acts as a debounce;
        // only a supplier left unchanged that long reaches categorize.
        delay(400)
        // The category is checked again on the latest form, since the user may have picked one
        // during the wait. A null suggestion leaves the category empty.
        model.repo.categorize(f.supplier, ocrText)?.let { c ->
            if (form.value.category.isBlank()) form.value = form.value.copy(category = c)
        }
    }

    FormScaffold(
        if (receiptId == null) "Nouveau frais" else "Modifier le frais", onBack, model, onSaved,
        onSave = { model.submitReceipt(receiptId, form.value, photo?.let { ImageUtils.toBase64(context, it) }) },
    ) {
        // A fresh URI is stored in pendingUri before the camera opens, so the result callback
        // finds it.
        OutlinedButton(onClick = { ImageUtils.newCameraUri(context).let { pendingUri = it; camera.launch(it) } }) {
            Text(if (photo == null) "Photo du justificatif" else "Photo jointe ✓ (reprendre)")
        }
        FormTextField("Date (AAAA-MM-JJ)", f.date, { form.value = f.copy(date = it) })
        FormTextField("Fournisseur", f.supplier, { form.value = f.copy(supplier = it) })
        ChoiceField("Categorie", categories, f.category, { it }) { form.value = f.copy(category = it) }
        FormTextField("Montant TTC", f.amountTtc, { form.value = f.copy(amountTtc = it) }, KeyboardType.Decimal)
        FormTextField("Montant HT", f.amountHt, { form.value = f.copy(amountHt = it) }, KeyboardType.Decimal)
        FormTextField("TVA", f.amountTva, { form.value = f.copy(amountTva = it) }, KeyboardType.Decimal)
        FormTextField("Taux TVA (%)", f.vatRate, { form.value = f.copy(vatRate = it) }, KeyboardType.Decimal)
        ChoiceField("Statut", Constants.RECEIPT_STATUSES, f.status, Constants::receiptStatusLabel) { form.value = f.copy(status = it) }
        // null comes first as the "Aucun" option, followed by the ids of cached trips. Each label
        // is the trip date plus its destination label, or else its arrival address; an id missing
        // from Cache also reads "Aucun".
        ChoiceField("Deplacement", listOf<Int?>(null) + Cache.trips.map { it.id }, f.tripId,
            { id -> id?.let { Cache.trip(it) }?.let { "${it.date} ${it.destinationLabel ?: it.toAddress.orEmpty()}" } ?: "Aucun" }) {
            form.value = f.copy(tripId = it)
        }
        FormTextField("Notes", f.notes, { form.value = f.copy(notes = it) }, singleLine = false)
    }
}
