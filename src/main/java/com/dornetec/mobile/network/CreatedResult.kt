/*
 * Serializable result with a created count that defaults to 0 and an optional error string that
 * defaults to null.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class CreatedResult(
    val created: Int = 0,
    val error: String? = null,
)
