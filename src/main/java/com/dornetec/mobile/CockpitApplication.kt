package com.dornetec.mobile

import android.app.Application
import androidx.work.Configuration as WorkConfiguration
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.dornetec.mobile.data.InstallId
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.sync.SyncWorker
import java.io.File
import java.util.concurrent.TimeUnit
import org.osmdroid.config.Configuration

/**
 * Point d'entrée applicatif : prépare le moteur de sync offline (outbox) et
 * planifie la synchronisation périodique.
 */
class CockpitApplication : Application(), WorkConfiguration.Provider {

    // WorkManager s'initialise à la demande avec cette configuration.
    override val workManagerConfiguration: WorkConfiguration get() = WorkConfiguration.Builder().build()

    /**
     * Outbox and InstallId are initialised before any sync work is enqueued below.
     */
    override fun onCreate() {
        super.onCreate()

        // Outbox locale persistée + identifiant d'installation stable.
        Outbox.init(this)
        InstallId.init(this)

        // osmdroid : config + cache tuiles dans un chemin autorisé (cacheDir).
        Configuration.getInstance().apply {
            // Tile servers identify clients by user agent, so the package name is sent instead of
            // the default.
            userAgentValue = packageName
            osmdroidBasePath = File(cacheDir, "osmdroid")
            // Derived from osmdroidBasePath, so it must be set after it.
            osmdroidTileCache = File(osmdroidBasePath, "tiles")
        }

        // Shared by both requests: neither runs without a network.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val wm = WorkManager.getInstance(this)

        // Synchro périodique toutes les 30 minutes.
        wm.enqueueUniquePeriodicWork(
            "cockpit_offline_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SyncWorker>(
                30L, TimeUnit.MINUTES,
            ).setConstraints(constraints).build()
        )

        // Tentative immédiate au démarrage (au cas où il y a un réseau).
        wm.enqueue(
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .build()
        )
    }
}
