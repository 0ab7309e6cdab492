/*
 * Describes a list screen as loading, loaded with items, or failed with a message.
 */
package com.dornetec.mobile.ui.lists

sealed interface ListState<out T> {
    data object Loading : ListState<Nothing>
    data class Success<T>(val items: List<T>) : ListState<T>
    data class Error(val message: String) : ListState<Nothing>
}
