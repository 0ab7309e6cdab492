/*
 * Holds a base URL and a token together as one immutable value.
 */
package com.dornetec.mobile.data

data class ApiSettings(
    val baseUrl: String,
    val token: String,
)
