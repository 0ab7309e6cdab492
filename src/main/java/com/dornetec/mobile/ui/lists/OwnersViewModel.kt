package com.dornetec.mobile.ui.lists

import android.app.Application
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.Owner
import kotlinx.serialization.KSerializer

/** ViewModel liste PROPRIETAIRES. */
class OwnersViewModel(app: Application) : EntityListViewModel<Owner>(app, RefreshBus.owners) {
    /**
     * "Nom" has no branch of its own in sortedItems; it falls to the else case.
     */
    init { sortKey.value = "Nom" }

    override fun collectionPath(): String = "proprietaires"
    override fun cacheKey(): String = "owners"
    override fun elementSerializer(): KSerializer<Owner> = Owner.serializer()
    // The biens come along: the "Date debut contrat" sort reads their dates from Cache.biens.
    override suspend fun fetch(api: CockpitApi): List<Owner> = api.owners().also { Cache.biens = api.biens() }
    override fun store(items: List<Owner>) { Cache.owners = items }
    override fun sortOptions(): List<String> = listOf("Nom", "Nb biens", "Date debut contrat")

    /**
     * Only the fields are lowercased, not q, so q must arrive already lowercase to match.
     */
    override fun matches(item: Owner, q: String): Boolean =
        item.displayName.lowercase().contains(q) ||
            (item.company ?: "").lowercase().contains(q) ||
            (item.email ?: "").lowercase().contains(q) ||
            (item.phone ?: "").lowercase().contains(q)

    /** Date de debut de contrat "anciennete" du proprietaire : la plus ancienne des
     *  date_contrat_debut de ses biens (cross-lookup Biens). null si aucun bien date. */
    fun earliestContract(ownerId: Int): String? =
        Cache.biens.filter { it.ownerId == ownerId }
            .mapNotNull { it.contractStart?.ifBlank { null } }
            .minOrNull()

    /**
     * Contract dates compare as strings, so the order is chronological only for year-first,
     * zero-padded dates. The name sort uses lastName, falling back to displayName.
     */
    override fun sortedItems(items: List<Owner>): List<Owner> = when (sortKey.value) {
        "Nb biens" -> items.sortedBy { it.nbBiens }
        // Du plus ancien au plus recent ; proprietaires sans contrat dates en fin.
        "Date debut contrat" -> items.sortedWith(
            compareBy(nullsLast(naturalOrder<String>())) { earliestContract(it.id) },
        )
        else -> items.sortedBy { (it.lastName ?: it.displayName).lowercase() }
    }
}
