package com.dornetec.mobile.sync

import android.content.Context
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.data.SyncReport
import com.dornetec.mobile.network.Transport
import kotlinx.coroutines.flow.first

object OfflineSync {
    suspend fun flushNow(context: Context): Int {
        val store = SettingsStore(context.applicationContext)
        val settings = store.settings.first()
        val results = Transport.flush(settings)
        // Skipped when the flush returns nothing, so lists refresh and the report publishes only
        // after actual results.
        if (results.isNotEmpty()) {
            // rafraîchir les listes pour qu’elles reflètent l’état synchronisé
            RefreshBus.bumpProspects()
            RefreshBus.bumpOwners()
            RefreshBus.bumpBiens()
            RefreshBus.bumpTrips()
            RefreshBus.bumpReceipts()
            // publier le rapport de synchronisation pour les écrans qui écoutent
            SyncReport.publish(results)
        }
        // Count of flush results; zero when nothing was flushed.
        return results.size
    }
}
