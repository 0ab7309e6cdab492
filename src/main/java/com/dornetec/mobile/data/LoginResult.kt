/*
 * A login outcome: either the signed-in account or an error message.
 */
package com.dornetec.mobile.data

sealed interface LoginResult {
    data class Ok(val account: Account) : LoginResult
    data class Error(val message: String) : LoginResult
}
