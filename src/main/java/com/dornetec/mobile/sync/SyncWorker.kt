package com.dornetec.mobile.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Tâche WorkManager : rejoue la file hors-ligne (OfflineSync.flushNow). */
class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        runCatching { OfflineSync.flushNow(applicationContext) }
            .fold({ Result.success() }, { Result.retry() })
}
