package com.dornetec.mobile.data

/**
 * Un compte (email + organisation).
 */
data class Account(
    val email: String,
    val orgId: Int,
    val orgName: String,
    val role: String,
    val roleLabel: String,
) {
    /** Clé unique (email + organisation). */
    val identity: String get() = "${email.lowercase()}|$orgId"
}
