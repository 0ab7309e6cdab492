package com.dornetec.mobile.ui.frais

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Demande d'ouverture d'un sous-onglet de Frais : [request] publie l'index voulu,
 * [consume] le remet à null une fois appliqué.
 */
object FraisNav {
    private val _tab = MutableStateFlow<Int?>(null)
    val tab: StateFlow<Int?> = _tab
    /**
     * StateFlow drops equal values, so requesting the same index again before consume() emits
     * nothing.
     */
    fun request(index: Int) { _tab.value = index }
    fun consume() { _tab.value = null }
}
