/*
 * One period's figures decoded from JSON; any missing field defaults to zero or an empty string.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AnnualRow(
    @SerialName("Periode") val periode: String = "",
    @SerialName("Commissions") val commissions: Double = 0.0,
    @SerialName("Extras") val extras: Double = 0.0,
    @SerialName("Autre") val autre: Double = 0.0,
    @SerialName("Depenses") val depenses: Double = 0.0,
    @SerialName("Benefice") val benefice: Double = 0.0,
) {
    /**
     * Revenue only, with depenses excluded: for example 100 + 20 + 5 gives 125.
     */
    val caTotal: Double get() = commissions + extras + autre
    /**
     * Matches "Total", "TOTAL" or "total" alike.
     */
    val isTotal: Boolean get() = periode.equals("Total", ignoreCase = true)
}
