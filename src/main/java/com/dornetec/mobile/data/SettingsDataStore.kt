package com.dornetec.mobile.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Réglages API, session et verrou biométrique.
internal val Context.dataStore by preferencesDataStore(name = "cockpit_settings")
