/*
 * Fills in the receipt hooks of EntityListViewModel: the frais collection, storage in
 * Cache.receipts, a date for each item, search over supplier, category, status and date, and
 * sorting by date, category or amount.
 */
package com.dornetec.mobile.ui.lists

import android.app.Application
import com.dornetec.mobile.data.Cache
import com.dornetec.mobile.data.RefreshBus
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.Receipt
import kotlinx.serialization.KSerializer

/**
 * ViewModel liste RECUS (frais).
 * Tri par defaut : Date recente (sortAsc=false).
 */
class ReceiptsViewModel(app: Application) : EntityListViewModel<Receipt>(app, RefreshBus.receipts) {
    init { sortKey.value = "Date"; sortAsc.value = false }

    override fun collectionPath(): String = "frais"
    override fun cacheKey(): String = "receipts"
    override fun elementSerializer(): KSerializer<Receipt> = Receipt.serializer()
    override suspend fun fetch(api: CockpitApi): List<Receipt> = api.receipts()
    override fun store(items: List<Receipt>) { Cache.receipts = items }
    override fun sortOptions(): List<String> = listOf("Date", "Categorie", "Montant")

    override fun itemDate(item: Receipt): String? = item.date

    /**
     * A null field never matches, and the date is compared as stored, without lowercasing.
     */
    override fun matches(item: Receipt, q: String): Boolean =
        item.supplier?.lowercase()?.contains(q) == true ||
            item.category?.lowercase()?.contains(q) == true ||
            item.status?.lowercase()?.contains(q) == true ||
            item.date?.contains(q) == true

    /**
     * Dates compare as plain strings, so the order is chronological only for formats that sort
     * lexically, such as "2024-03-05" before "2024-11-20"; a missing date sorts as "" and a
     * missing amount as 0.0, both as the smallest key.
     */
    override fun sortedItems(items: List<Receipt>): List<Receipt> = when (sortKey.value) {
        "Categorie" -> items.sortedBy { (it.category ?: "").lowercase() }
        "Montant" -> items.sortedBy { it.amountTtc ?: 0.0 }
        else -> items.sortedBy { it.date ?: "" }
    }
}
