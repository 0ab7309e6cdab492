/*
 * Fills in the prospect hooks of EntityListViewModel: the API collection and cache key, fetching
 * from CockpitApi into Cache.prospects, the fields a search query is checked against, and the
 * ordering used for each sort key.
 */
package com.dornetec.mobile.ui.lists

import android.app.Application
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.Constants
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.Prospect
import kotlinx.serialization.KSerializer

/**
 * ViewModel liste PROSPECTS. Tri par defaut : Etape (pipeline).
 */
class ProspectsViewModel(app: Application) : EntityListViewModel<Prospect>(app, RefreshBus.prospects) {
    init { sortKey.value = "Etape" }

    override fun collectionPath(): String = "crm/prospects"
    override fun cacheKey(): String = "prospects"
    override fun elementSerializer(): KSerializer<Prospect> = Prospect.serializer()
    override suspend fun fetch(api: CockpitApi): List<Prospect> = api.prospects()
    override fun store(items: List<Prospect>) { Cache.prospects = items }
    override fun sortOptions(): List<String> = listOf("Etape", "Nom")

    /**
     * A prospect matches when its lowercased name, company, email, phone or pipeline stage
     * contains q; a missing field counts as an empty string.
     */
    override fun matches(item: Prospect, q: String): Boolean =
        item.displayName.lowercase().contains(q) ||
            (item.company ?: "").lowercase().contains(q) ||
            (item.email ?: "").lowercase().contains(q) ||
            (item.phone ?: "").lowercase().contains(q) ||
            (item.stage ?: "").lowercase().contains(q)

    /**
     * Any key other than "Nom" orders by Constants.stageOrder of the stage, then by lowercased
     * name to break ties within a stage.
     */
    override fun sortedItems(items: List<Prospect>): List<Prospect> = when (sortKey.value) {
        "Nom" -> items.sortedBy { it.displayName.lowercase() }
        else -> items.sortedWith(compareBy({ Constants.stageOrder(it.stage) }, { it.displayName.lowercase() }))
    }
}
