/*
 * Serializable response carrying one required user string, with no default, so decoding fails when
 * that key is missing.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val user: String,
)
