package com.dornetec.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Préférences d'affichage des listes (tri, année…).
internal val Context.listPrefsDataStore by preferencesDataStore(name = "cockpit_list_prefs")
