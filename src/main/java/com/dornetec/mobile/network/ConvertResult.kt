package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Retour de POST crm/prospects/{id}/convertir.
 */
@Serializable
data class ConvertResult(
    @SerialName("owner_id") val ownerId: Int? = null,
    val created: Boolean = false,
)
