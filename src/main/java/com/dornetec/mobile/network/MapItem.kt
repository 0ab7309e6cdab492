/*
 * Serializable map entry with a type, id, name and contact fields; a missing key decodes to its
 * default, an empty string or zero.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class MapItem(
    val type: String = "",
    val id: Int = 0,
    val name: String = "",
    val owner: String = "",
    val phone: String = "",
    val email: String = "",
)
