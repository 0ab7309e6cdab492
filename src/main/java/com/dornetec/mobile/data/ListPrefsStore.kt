package com.dornetec.mobile.data

import android.content.Context
import androidx.datastore.preferences.core.PreferencesKeys
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first

/** Préférences d'affichage des listes (tri, année). */
class ListPrefsStore(context: Context) {
    private val ds = context.applicationContext.listPrefsDataStore

    suspend fun load(key: String): Prefs {
        // Reads one snapshot; each field is null if never saved for this key.
        val p = ds.data.first()
        return Prefs(
            sortKey = p[PreferencesKeys.stringKey("$key.sortKey")],
            sortAsc = p[PreferencesKeys.booleanKey("$key.sortAsc")],
            year = p[PreferencesKeys.intKey("$key.year")],
        )
    }

    suspend fun saveSort(key: String, sortKey: String, sortAsc: Boolean) {
        // Key and direction are written in one edit, so they always change together.
        ds.edit { it[PreferencesKeys.stringKey("$key.sortKey")] = sortKey; it[PreferencesKeys.booleanKey("$key.sortAsc")] = sortAsc }
    }

    suspend fun saveYear(key: String, year: Int) {
        ds.edit { it[PreferencesKeys.intKey("$key.year")] = year }
    }

    data class Prefs(val sortKey: String?, val sortAsc: Boolean?, val year: Int?)
}
