/*
 * Connection test states: Idle, Running, then Ok with a user or Fail.
 */
package com.dornetec.mobile.ui.settings

sealed interface TestResult {
    data object Idle : TestResult
    data object Running : TestResult
    data class Ok(val user: String) : TestResult
    data class Fail(val message: String) : TestResult
}
