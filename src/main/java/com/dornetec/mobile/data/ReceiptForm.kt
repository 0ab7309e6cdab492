/*
 * Holds a receipt being edited, with every amount kept as typed text; the companion fills one from
 * a network Receipt.
 */
package com.dornetec.mobile.data

import com.dornetec.mobile.network.Receipt

/** Formulaire d'un justificatif, les montants étant saisis sous forme de texte. */
data class ReceiptForm(
    val date: String = today(),
    val supplier: String = "",
    val category: String = "",
    val amountTtc: String = "",
    val amountHt: String = "",
    val amountTva: String = "",
    val vatRate: String = "",
    val tripId: Int? = null,
    val status: String = "a_valider",
    val notes: String = "",
) {
    companion object {
        /**
         * Null amounts and VAT rate become empty strings, other values keep their toString form.
         * Date and status go through orEmpty then ifBlank, so a null, empty or whitespace-only
         * value falls back to today() or "a_valider".
         */
        fun from(r: Receipt) = ReceiptForm(
            date = r.date.orEmpty().ifBlank { today() },
            supplier = r.supplier.orEmpty(),
            category = r.category.orEmpty(),
            amountTtc = r.amountTtc?.toString().orEmpty(),
            amountHt = r.amountHt?.toString().orEmpty(),
            amountTva = r.amountTva?.toString().orEmpty(),
            vatRate = r.vatRate?.toString().orEmpty(),
            tripId = r.tripId,
            status = r.status.orEmpty().ifBlank { "a_valider" },
            notes = r.notes.orEmpty(),
        )
    }
}
