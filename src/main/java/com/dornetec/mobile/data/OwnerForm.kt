/*
 * Holds every owner field as a non-null string, each defaulting to empty, so a blank form can be
 * built with no arguments. The companion's from fills the form from an Owner and turns each null
 * field into an empty string.
 */
package com.dornetec.mobile.data

import com.dornetec.mobile.network.Owner

data class OwnerForm(
    val civilite: String = "", val firstName: String = "", val lastName: String = "",
    val email: String = "", val phone: String = "",
    val company: String = "", val siret: String = "", val tva: String = "",
    val address: String = "", val postalCode: String = "", val city: String = "",
    val notes: String = "",
    val contact2FirstName: String = "", val contact2LastName: String = "",
    val contact2Phone: String = "", val contact2Email: String = "",
) {
    companion object {
        /**
         * Each form field takes the Owner property of the same name, so an Owner with only
         * lastName set gives a form whose other fifteen fields are empty.
         */
        fun from(o: Owner) = OwnerForm(
            civilite = o.civilite ?: "", firstName = o.firstName ?: "", lastName = o.lastName ?: "",
            email = o.email ?: "", phone = o.phone ?: "",
            company = o.company ?: "", siret = o.siret ?: "", tva = o.tva ?: "",
            address = o.address ?: "", postalCode = o.postalCode ?: "", city = o.city ?: "",
            notes = o.notes ?: "",
            contact2FirstName = o.contact2FirstName ?: "", contact2LastName = o.contact2LastName ?: "",
            contact2Phone = o.contact2Phone ?: "", contact2Email = o.contact2Email ?: ""
        )
    }
}
