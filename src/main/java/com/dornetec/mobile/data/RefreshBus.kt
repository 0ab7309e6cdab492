package com.dornetec.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Signaux de rafraîchissement partagés entre les écrans : chaque "bump"
 * incrémente le compteur du flux concerné.
 */
object RefreshBus {
    /**
     * A StateFlow ignores a write equal to its current value, so each bump changes the counter to
     * make collectors receive a fresh emission.
     */
    val prospects = MutableStateFlow(0)
    val owners = MutableStateFlow(0)
    val biens = MutableStateFlow(0)
    val trips = MutableStateFlow(0)
    val receipts = MutableStateFlow(0)
    val notes = MutableStateFlow(0)

    fun bumpProspects() { prospects.value++ }
    fun bumpOwners() { owners.value++ }
    fun bumpBiens() { biens.value++ }
    fun bumpTrips() { trips.value++ }
    fun bumpReceipts() { receipts.value++ }
    fun bumpNotes() { notes.value++ }
}
