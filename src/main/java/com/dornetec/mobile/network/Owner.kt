package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un propriétaire (client) et son contact secondaire. */
@Serializable
data class Owner(
    val id: Int = 0,
    val civilite: String? = null,
    @SerialName("first_name") val firstName: String? = null,
    @SerialName("last_name") val lastName: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val company: String? = null,
    val siret: String? = null,
    val tva: String? = null,
    val address: String? = null,
    @SerialName("postal_code") val postalCode: String? = null,
    val city: String? = null,
    val notes: String? = null,
    @SerialName("contact2_first_name") val contact2FirstName: String? = null,
    @SerialName("contact2_last_name") val contact2LastName: String? = null,
    @SerialName("contact2_phone") val contact2Phone: String? = null,
    @SerialName("contact2_email") val contact2Email: String? = null,
    @SerialName("nb_biens") val nbBiens: Int = 0,
) {
    val displayName: String get() = displayName(firstName, lastName, company)
    val fullAddress: String get() = fullAddress(address, postalCode, city)
}

/** "Prénom Nom" (sans la civilité, qui fausserait le tri par nom), à défaut la société, à défaut "Sans nom". */
internal fun displayName(first: String?, last: String?, company: String?): String =
    listOf(first, last).mapNotNull { it?.trim()?.ifBlank { null } }.joinToString(" ")
        .ifBlank { company?.trim().orEmpty() }.ifBlank { "Sans nom" }

/** "Adresse, CP Ville" sans les parties vides. */
internal fun fullAddress(address: String?, postal: String?, city: String?): String {
    // Blank parts are dropped as if null. For example ("A", "P", "C") gives "A, P C", ("A", "",
    // null) gives "A", and all null or blank gives "".
    val localite = listOfNotNull(postal?.ifBlank { null }, city?.ifBlank { null }).joinToString(" ").ifBlank { null }
    return listOfNotNull(address?.ifBlank { null }, localite).joinToString(", ")
}
