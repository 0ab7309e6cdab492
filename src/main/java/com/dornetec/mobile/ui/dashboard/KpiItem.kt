package com.dornetec.mobile.ui.dashboard

/**
 * Visible only in this file; highlight defaults false, sub optional.
 */
private data class KpiItem(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
    val sub: String? = null,
)
