package com.dornetec.mobile.ui.common

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.sync.OfflineSync

/** Remet les envois en echec dans la file, puis relance l'envoi. */
internal suspend fun pendingBannerRetryFlush(context: Context, syncing: MutableState<Boolean>) {
    // Failed entries are requeued first so this same flush sends them too.
    Outbox.retryFailed()
    syncing.value = true
    OfflineSync.flushNow(context)
    syncing.value = false
}
