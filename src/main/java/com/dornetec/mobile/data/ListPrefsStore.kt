/*
 * Reads and writes display settings for each list in a Preferences DataStore, prefixing each
 * setting with the caller's list key. For example, key "trips" stores "trips.sortKey",
 * "trips.sortAsc" and "trips.year". Load takes one snapshot of the store and returns null for any
 * setting never saved.
 */
package com.dornetec.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/** Préférences d'affichage des listes (tri, année). */
class ListPrefsStore(context: Context) {
    private val ds = context.applicationContext.listPrefsDataStore

    suspend fun load(key: String): Prefs {
        val p = ds.data.first()
        return Prefs(
            sortKey = p[stringPreferencesKey("$key.sortKey")],
            sortAsc = p[booleanPreferencesKey("$key.sortAsc")],
            year = p[intPreferencesKey("$key.year")],
        )
    }

    suspend fun saveSort(key: String, sortKey: String, sortAsc: Boolean) {
        // Both sort fields are written in one edit transaction, so they change together.
        ds.edit { it[stringPreferencesKey("$key.sortKey")] = sortKey; it[booleanPreferencesKey("$key.sortAsc")] = sortAsc }
    }

    suspend fun saveYear(key: String, year: Int) {
        ds.edit { it[intPreferencesKey("$key.year")] = year }
    }

    data class Prefs(val sortKey: String?, val sortAsc: Boolean?, val year: Int?)
}
