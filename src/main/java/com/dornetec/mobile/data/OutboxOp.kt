package com.dornetec.mobile.data

import kotlinx.serialization.Serializable

/**
 * Properties with defaults are optional when decoding, so input that lacks them still loads with
 * those defaults.
 */
@Serializable
data class OutboxOp(
    val id: Long,
    val kind: String,
    val method: String,
    val path: String,
    val body: String? = null,
    val photoBase64: String? = null,
    val label: String = "",
    val createdAt: Long = 0L,
    // Temporary id attached to this op, if any.
    val tempId: Int? = null,
    // Reference name -> id mapping stored with this op.
    val refs: Map<String, Int> = emptyMap(),
    val error: String? = null,
    val failedAt: Long = 0L,
)
