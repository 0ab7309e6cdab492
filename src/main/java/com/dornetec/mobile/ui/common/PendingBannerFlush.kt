/*
 * Sets syncing to true while OfflineSync.flushNow runs, and back to false once it returns.
 */
package com.dornetec.mobile.ui.common

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dornetec.mobile.sync.OfflineSync

/** Relance l'envoi. */
internal suspend fun pendingBannerFlush(context: Context, syncing: MutableState<Boolean>) {
    syncing.value = true
    OfflineSync.flushNow(context)
    syncing.value = false
}
