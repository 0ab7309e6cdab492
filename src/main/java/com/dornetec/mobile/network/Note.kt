package com.dornetec.mobile.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Une note scopée (propriété, période). */
@Serializable
data class Note(
    val id: Int = 0,
    @SerialName("property_id") val propertyId: Int = 0,
    val period: String = "",
    val text: String? = null,
    val source: String? = "ecrit",
    @SerialName("created_at") val createdAt: String? = null,
)
