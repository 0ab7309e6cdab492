/*
 * Models the dashboard screen as exactly one of loading, loaded figures with a nullable user, or
 * an error message.
 */
package com.dornetec.mobile.ui.dashboard

import com.dornetec.mobile.network.AnnualRow
import com.dornetec.mobile.network.Kpis

sealed interface DashboardState {
        data object Loading : DashboardState
        data class Success(val kpis: Kpis, val annual: List<AnnualRow>, val user: String?) : DashboardState
        data class Error(val message: String) : DashboardState
    }
