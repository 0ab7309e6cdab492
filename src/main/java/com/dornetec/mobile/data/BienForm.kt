/*
 * Holds the editable fields of a property form, mostly as strings, and can build one from a
 * network Property.
 */
package com.dornetec.mobile.data

import com.dornetec.mobile.network.Property

data class BienForm(
    val ownerId: Int? = null, val name: String = "", val city: String = "",
    val address: String = "", val postalCode: String = "", val propertyType: String = "",
    val capacity: String = "", val commissionRate: String = "", val status: String = "actif",
    val notes: String = "",
) {
    companion object {
        /**
         * Maps null fields to empty strings and numbers to their text, and turns a null or blank
         * status into "actif", the constructor's own default.
         */
        fun from(b: Property) = BienForm(
            ownerId = b.ownerId,
            name = b.name,
            city = b.city ?: "",
            address = b.address ?: "",
            postalCode = b.postalCode ?: "",
            propertyType = b.propertyType ?: "",
            capacity = b.capacity?.toString() ?: "",
            commissionRate = b.commissionRate?.toString() ?: "",
            status = b.status?.ifBlank { "actif" } ?: "actif",
            notes = b.notes ?: "",
        )
    }
}
