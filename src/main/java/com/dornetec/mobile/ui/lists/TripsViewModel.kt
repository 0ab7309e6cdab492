/*
 * Plugs trip-specific pieces into the generic EntityListViewModel: the "deplacements" collection
 * path, the "trips" cache key, the Trip serializer, loading through CockpitApi.trips() and storing
 * results in Cache.trips. It also supplies text search and sorting by date or distance.
 */
package com.dornetec.mobile.ui.lists

import android.app.Application
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.Trip
import kotlinx.serialization.KSerializer

class TripsViewModel(app: Application) :
    EntityListViewModel<Trip>(app, RefreshBus.trips) {
    override fun collectionPath() = "deplacements"
    override fun cacheKey() = "trips"
    override fun elementSerializer(): KSerializer<Trip> = Trip.serializer()
    override suspend fun fetch(api: CockpitApi): List<Trip> = api.trips()
    override fun store(items: List<Trip>) { Cache.trips = items }

    /**
     * The query is not lowercased here, so it only matches the lowercased addresses, motif and
     * vehicle name if the caller passes it in lowercase; the date is compared as stored.
     */
    override fun matches(item: Trip, q: String) =
        (item.fromAddress?.lowercase()?.contains(q) == true) ||
                (item.toAddress?.lowercase()?.contains(q) == true) ||
                (item.motif?.lowercase()?.contains(q) == true) ||
                (item.vehicleName?.lowercase()?.contains(q) == true) ||
                (item.date?.contains(q) == true)

    override fun sortOptions() = listOf("Date", "Distance")

    /**
     * Both keys sort ascending. A null distance sorts as 0.0 and a null date as "", so those trips
     * come first. Dates are compared as strings.
     */
    override fun sortedItems(items: List<Trip>): List<Trip> =
        when (sortKey.value) {
            "Distance" -> items.sortedBy { it.distanceKm ?: 0.0 }
            else -> items.sortedBy { it.date ?: "" }
        }

    init { sortKey.value = "Date"; sortAsc.value = false }

    override fun itemDate(item: Trip) = item.date
}
