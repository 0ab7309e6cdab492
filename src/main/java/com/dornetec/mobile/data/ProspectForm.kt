/*
 * Holds a prospect's fields as non-null strings for editing, with stage starting at "Prospect" and
 * every other field empty. The companion's from fills the form from a Prospect and replaces null
 * fields with empty strings.
 */
package com.dornetec.mobile.data

import com.dornetec.mobile.network.Prospect

data class ProspectForm(
    val civilite: String = "", val firstName: String = "", val lastName: String = "",
    val email: String = "", val phone: String = "",
    val company: String = "", val siret: String = "", val tva: String = "",
    val address: String = "", val postalCode: String = "", val city: String = "",
    val stage: String = "Prospect", val source: String = "",
    val nextAction: String = "", val notes: String = "",
) {
    companion object {
        /**
         * A stage of "  " becomes "Prospect", but blank values in other fields such as source are
         * kept as given.
         */
        fun from(p: Prospect) = ProspectForm(
            civilite = p.civilite ?: "", firstName = p.firstName ?: "", lastName = p.lastName ?: "",
            email = p.email ?: "", phone = p.phone ?: "",
            company = p.company ?: "", siret = p.siret ?: "", tva = p.tva ?: "",
            address = p.address ?: "", postalCode = p.postalCode ?: "", city = p.city ?: "",
            // A missing or blank stage falls back to "Prospect"
            stage = (p.stage ?: "").ifBlank { "Prospect" }, source = p.source ?: "",
            nextAction = p.nextAction ?: "", notes = p.notes ?: ""
        )
    }
}
