package com.dornetec.mobile.ui.map

/**
 * Destination pre-remplie en attente pour l'Itineraire.
 * null = aucune destination en attente.
 */
object TripPreset {
    data class Preset(
        val toAddress: String,
        val toPropertyId: Int?,
        val ownerId: Int?,
        val prospectId: Int?,
    )
    /**
     * Single process-wide slot. Setting a preset replaces any one still pending.
     */
    var pending: Preset? = null
}
