package com.dornetec.mobile.ui.dashboard

/**
 * Visible within the module; highlight defaults false, sub optional.
 */
internal data class KpiItem(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
    val sub: String? = null,
)
