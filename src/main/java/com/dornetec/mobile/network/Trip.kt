/*
 * Holds one trip record as decoded from or encoded to JSON with kotlinx.serialization, where
 * SerialName maps the snake_case keys onto camelCase properties. A derived destinationLabel merges
 * the optional destination fields into one display string.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a JSON object missing any key still decodes; roundTrip is an
 * Int rather than a Boolean and defaults to 0.
 */
@Serializable
data class Trip(
    val id: Int = 0,
    val date: String? = null,
    val time: String? = null,
    @SerialName("from_address")   val fromAddress: String? = null,
    @SerialName("to_address")     val toAddress: String? = null,
    @SerialName("from_property_id") val fromPropertyId: Int? = null,
    @SerialName("to_property_id")   val toPropertyId: Int? = null,
    @SerialName("owner_id")    val ownerId: Int? = null,
    @SerialName("prospect_id") val prospectId: Int? = null,
    val motif: String? = null,
    val comment: String? = null,
    @SerialName("round_trip") val roundTrip: Int = 0,
    @SerialName("distance_km")     val distanceKm: Double? = null,
    @SerialName("distance_source") val distanceSource: String? = null,
    @SerialName("vehicle_id")   val vehicleId: Int? = null,
    @SerialName("vehicle_name") val vehicleName: String? = null,
    @SerialName("from_property") val fromProperty: String? = null,
    @SerialName("to_property")   val toProperty: String? = null,
    @SerialName("owner_name")    val ownerName: String? = null,
    @SerialName("prospect_name") val prospectName: String? = null,
) {
    /** Libelle destination : priorite bien > proprietaire > prospect */
    val destinationLabel: String?
        get() = when {
            // isNullOrBlank also skips whitespace-only values, so toProperty = " " with ownerName
            // = "A" yields "Proprietaire : A".
            !toProperty.isNullOrBlank() -> "Bien : $toProperty"
            !ownerName.isNullOrBlank()  -> "Proprietaire : $ownerName"
            // When all three names are null or blank, the label is null.
            !prospectName.isNullOrBlank() -> "Prospect : $prospectName"
            else -> null
        }
}
