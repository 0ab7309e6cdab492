/*
 * Fills the EntityListViewModel hooks for properties: cache key, serializer, network fetch, search
 * filter, sort order and storage into Cache.biens. Refreshes are tied to RefreshBus.biens.
 */
package com.dornetec.mobile.ui.lists

import android.app.Application
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.Property
import kotlinx.serialization.KSerializer

/** Liste des biens immobiliers : logique commune via [EntityListViewModel].
 *  Recherche : nom + ville + proprio + statut. Tri : ville (défaut) / nom / statut / date
 *  début contrat. */
class BiensViewModel(app: Application) : EntityListViewModel<Property>(app, RefreshBus.biens) {
    /**
     * Starts in city order, and any key not matched in sortedItems also falls back to it.
     */
    init { sortKey.value = "Ville" }

    override fun cacheKey() = "biens"
    override fun elementSerializer(): KSerializer<Property> = Property.serializer()
    override suspend fun fetch(api: CockpitApi): List<Property> = api.biens()

    /**
     * Fields are lowercased but q is not, so matching ignores case only when q arrives lowercased;
     * a null field never matches.
     */
    override fun matches(item: Property, q: String): Boolean =
        item.name.lowercase().contains(q) ||
            item.city?.lowercase()?.contains(q) == true ||
            item.proprietaire?.lowercase()?.contains(q) == true ||
            item.status?.lowercase()?.contains(q) == true

    override fun sortOptions(): List<String> = listOf("Ville", "Nom", "Statut", "Date debut contrat")

    /**
     * Null or unknown statuses rank 3, after the three known values.
     */
    private fun statusRank(s: String?) = when (s?.lowercase()) {
        "actif" -> 0
        "en_pause" -> 1
        "resilie" -> 2
        else -> 3
    }

    /**
     * Blank dates or cities count as null and sort last, and dates compare as plain strings.
     */
    override fun sortedItems(items: List<Property>): List<Property> = when (sortKey.value) {
        "Nom" -> items.sortedBy { it.name.lowercase() }
        "Statut" -> items.sortedWith(compareBy({ statusRank(it.status) }, { it.name.lowercase() }))
        "Date debut contrat" -> items.sortedWith(
            compareBy(nullsLast()) { it.contractStart?.takeIf { d -> d.isNotBlank() } }
        )
        else -> items.sortedWith(
            compareBy(nullsLast()) { it.city?.lowercase()?.takeIf { c -> c.isNotBlank() } }
        )
    }

    override fun collectionPath() = "biens"
    override fun store(items: List<Property>) { Cache.biens = items }
}
