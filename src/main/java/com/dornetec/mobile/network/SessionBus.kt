package com.dornetec.mobile.network

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds whether the session has expired; observers watch [expired].
 */
object SessionBus {
    private val _expired = MutableStateFlow(false)
    val expired: StateFlow<Boolean> = _expired

    /**
     * StateFlow skips equal values, so repeated calls while already true notify observers only
     * once.
     */
    fun signalExpired() {
        _expired.value = true
    }

    /** Clears the expired flag so a later expiration is signalled again. */
    fun reset() {
        _expired.value = false
    }
}
