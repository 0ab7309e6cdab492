/*
 * Models one receipt for kotlinx serialization, mapping snake_case keys such as amount_ht and
 * trip_id onto Kotlin properties.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes, leaving id at 0 and the
 * others null.
 */
@Serializable
data class Receipt(
    val id: Int = 0,
    val date: String? = null,
    val supplier: String? = null,
    val category: String? = null,
    @SerialName("amount_ht")  val amountHt: Double? = null,
    @SerialName("amount_tva") val amountTva: Double? = null,
    @SerialName("amount_ttc") val amountTtc: Double? = null,
    @SerialName("vat_rate")   val vatRate: Double? = null,
    val status: String? = null,
    @SerialName("trip_id") val tripId: Int? = null,
    val notes: String? = null,
)
