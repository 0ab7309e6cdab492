/*
 * Holds one set of figures decoded from a JSON object by kotlinx.serialization, with each
 * snake_case key mapped to a property through @SerialName.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string or zero
 * instead of failing, and a zero value cannot be told apart from a missing one. Values are kept
 * exactly as sent: nothing here checks that benefice equals ca minus depenses or recomputes the
 * averages.
 */
@Serializable
data class Kpis(
    @SerialName("mois_label") val moisLabel: String = "",
    @SerialName("ca_mois") val caMois: Double = 0.0,
    @SerialName("ca_annee_civile") val caAnneeCivile: Double = 0.0,
    @SerialName("ca_12_mois") val ca12Mois: Double = 0.0,
    @SerialName("ca_commissions") val caCommissions: Double = 0.0,
    @SerialName("ca_commissions_mois") val caCommissionsMois: Double = 0.0,
    @SerialName("ca_extras") val caExtras: Double = 0.0,
    @SerialName("ca_extras_mois") val caExtrasMois: Double = 0.0,
    @SerialName("ca_autre") val caAutre: Double = 0.0,
    @SerialName("ca_autre_mois") val caAutreMois: Double = 0.0,
    @SerialName("depenses_mois") val depensesMois: Double = 0.0,
    @SerialName("depenses_annee_civile") val depensesAnneeCivile: Double = 0.0,
    @SerialName("depenses_12_mois") val depenses12Mois: Double = 0.0,
    @SerialName("benefice_mois") val beneficeMois: Double = 0.0,
    @SerialName("benefice_annee_civile") val beneficeAnneeCivile: Double = 0.0,
    @SerialName("benefice_12_mois") val benefice12Mois: Double = 0.0,
    @SerialName("nb_biens") val nbBiens: Int = 0,
    @SerialName("nb_proprietaires") val nbProprietaires: Int = 0,
    @SerialName("ca_moyen_lot") val caMoyenLot: Double = 0.0,
    @SerialName("ca_moyen_proprio") val caMoyenProprio: Double = 0.0,
    @SerialName("benefice_moyen_lot") val beneficeMoyenLot: Double = 0.0,
    @SerialName("benefice_moyen_proprio") val beneficeMoyenProprio: Double = 0.0,
)
