package com.dornetec.mobile.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Dernier bilan d'envoi de la file hors-ligne, affiché par SyncReportDialog. */
object SyncReport {
    data class Report(val labels: List<String>)

    private val _last = MutableStateFlow<Report?>(null)
    val last: StateFlow<Report?> = _last

    fun publish(labels: List<String>) { _last.value = Report(labels) }
    fun clear() { _last.value = null }
}
