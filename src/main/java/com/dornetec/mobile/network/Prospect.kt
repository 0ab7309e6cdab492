package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Un prospect du CRM et son étape dans le pipeline. */
@Serializable
data class Prospect(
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
    val stage: String? = null,
    val source: String? = null,
    @SerialName("next_action") val nextAction: String? = null,
) {
    val displayName: String get() = displayName(firstName, lastName, company)
    val fullAddress: String get() = fullAddress(address, postalCode, city)
}
