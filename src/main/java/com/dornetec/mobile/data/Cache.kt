/*
 * Keeps process-wide in-memory lists of reference records, which callers replace wholesale through
 * the mutable properties. Each lookup resolves an id by linear search over the list assigned most
 * recently, and returns null when nothing matches.
 */
package com.dornetec.mobile.data

import com.dornetec.mobile.network.Owner
import com.dornetec.mobile.network.Property
import com.dornetec.mobile.network.Prospect
import com.dornetec.mobile.network.Receipt
import com.dornetec.mobile.network.Trip
import com.dornetec.mobile.network.Vehicle

/** Référentiels en mémoire (résolution id -> nom). */
object Cache {
    var prospects: List<Prospect> = emptyList()
    var owners: List<Owner> = emptyList()
    var biens: List<Property> = emptyList()
    var trips: List<Trip> = emptyList()
    var receipts: List<Receipt> = emptyList()
    var vehicles: List<Vehicle> = emptyList()
    var categories: List<String> = emptyList()

    /**
     * Returns the first match, so if ids are duplicated the later entries are never found.
     */
    fun prospect(id: Int) = prospects.firstOrNull { it.id == id }
    fun owner(id: Int) = owners.firstOrNull { it.id == id }
    fun bien(id: Int) = biens.firstOrNull { it.id == id }
    fun trip(id: Int) = trips.firstOrNull { it.id == id }
    fun receipt(id: Int) = receipts.firstOrNull { it.id == id }
    fun vehicleName(id: Int?): String? = vehicles.firstOrNull { it.id == id }?.name
}
