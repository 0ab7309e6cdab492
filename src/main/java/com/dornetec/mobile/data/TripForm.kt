package com.dornetec.mobile.data

import com.dornetec.mobile.network.Trip

/** Formulaire d'un déplacement ; la distance est saisie sous forme de texte. */
data class TripForm(
    val date: String = today(),
    val tripType: String = "Bien",
    val fromAddress: String = Constants.DEFAULT_DEPARTURE,
    val toAddress: String = "",
    val toPropertyId: Int? = null,
    val ownerId: Int? = null,
    val prospectId: Int? = null,
    val motif: String = "",
    val comment: String = "",
    val roundTrip: Boolean = false,
    val distanceKm: String = "",
    val vehicleId: Int? = null,
) {
    companion object {
        /** The trip type follows the target that is set, in the order bien, owner, prospect. */
        fun typeOf(toPropertyId: Int?, ownerId: Int?, prospectId: Int?) = when {
            toPropertyId != null -> "Bien"
            ownerId != null -> "Proprietaire"
            prospectId != null -> "Prospect"
            else -> "Service"
        }

        fun from(t: Trip) = TripForm(
            date = t.date.orEmpty().ifBlank { today() },
            tripType = typeOf(t.toPropertyId, t.ownerId, t.prospectId),
            fromAddress = t.fromAddress.orEmpty(),
            toAddress = t.toAddress.orEmpty(),
            toPropertyId = t.toPropertyId,
            ownerId = t.ownerId,
            prospectId = t.prospectId,
            motif = t.motif.orEmpty(),
            comment = t.comment.orEmpty(),
            roundTrip = t.roundTrip == 1,
            distanceKm = t.distanceKm?.toString().orEmpty(),
            vehicleId = t.vehicleId,
        )
    }
}
