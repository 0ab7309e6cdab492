package com.dornetec.mobile.ui.lists

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dornetec.mobile.data.ListPrefsStore
import com.dornetec.mobile.data.OfflineStore
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.OutboxOp
import com.dornetec.mobile.data.SettingsStore
import com.dornetec.mobile.network.ApiProvider
import com.dornetec.mobile.network.CockpitApi
import java.io.IOException
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import retrofit2.HttpException

/**
 * ViewModel de liste générique : charge une liste depuis le réseau (ou, hors ligne,
 * depuis le cache), filtre par texte, et expose un état observable. Chaque type
 * d'entité implémente [fetch] et [matches].
 */
abstract class EntityListViewModel<T>(
    app: Application,
    refreshSignal: StateFlow<Int>,
) : AndroidViewModel(app) {

    private val settings = SettingsStore(app)
    private val offlineStore = OfflineStore(app)
    internal val listPrefs = ListPrefsStore(app)

    private val _state = MutableStateFlow<ListState<T>>(ListState.Loading)
    val state: StateFlow<ListState<T>> = _state

    /** vrai pendant un rechargement (indicateur discret) */
    private val _refreshing = MutableStateFlow(false)
    val refreshing: StateFlow<Boolean> = _refreshing

    /** horodatage de la dernière sauvegarde hors ligne ; null si données fraîches */
    private val _offlineSince = MutableStateFlow<Long?>(null)
    val offlineSince: StateFlow<Long?> = _offlineSince

    val query = MutableStateFlow("")

    /** clé de tri appliquée (parmi [sortOptions]) ; vide par défaut */
    val sortKey = MutableStateFlow("")
    /** sens du tri : true = ascendant, false = descendant */
    val sortAsc = MutableStateFlow(true)

    /** Année retenue pour le filtre de période ; année courante par défaut. */
    val year = MutableStateFlow(Calendar.getInstance().get(Calendar.YEAR))

    /**
     * État réellement affiché : la liste chargée, filtrée et triée, passée dans l'overlay
     * d'écritures différées. Les opérations dans la file donnent l'apparence d'être
     * appliquées (création ajoutée en tête, modification fusionnée), sans altérer la
     * source ni le serveur.
     */
    val visible: StateFlow<ListState<T>> =
        combine(_state, query, sortKey, sortAsc, Outbox.ops) { s, _, _, _, _ ->
            if (s is ListState.Success) ListState.Success(displayed(s.items)) else s
        }.stateIn(viewModelScope, SharingStarted.Eagerly, ListState.Loading)

    /**
     * Null when the item does not encode, has no "id", or its "id" is not an int.
     */
    private fun idOf(item: T): Int? = runCatching {
        OfflineStore.json.encodeToJsonElement(elementSerializer(), item).jsonObject["id"]
            ?.jsonPrimitive?.int
    }.getOrNull()

    /**
     * With path "items", "items/42/lines" gives 42. A non-numeric segment gives null, and the op
     * is skipped.
     */
    private fun subId(fullPath: String, path: String): Int? =
        fullPath.removePrefix("$path/").substringBefore('/').toIntOrNull()

    private data class Overlay(
        val creates: List<JsonObject>,
        val edits: Map<Int, List<JsonObject>>,
        val deletes: Set<Int>,
    )

    /** Construit l'overlay à partir de la file (POST = création, PUT/PATCH/DELETE sur id). */
    private fun buildOverlay(): Overlay {
        val base = collectionPath() ?: return Overlay(emptyList(), emptyMap(), emptySet())
        val creates = mutableListOf<JsonObject>()
        val edits = mutableMapOf<Int, MutableList<JsonObject>>()
        val deletes = mutableSetOf<Int>()
        // Ops carrying an error are left out of the overlay, so they are neither projected nor
        // reported by pendingKind.
        for (op in Outbox.ops.value.filter { it.error == null }) {
            when {
                // Only a POST to the exact collection path counts as a creation. POSTs to
                // sub-paths are ignored.
                op.method == "POST" && op.path == base ->
                    bodyObj(op)?.let { creates.add(it) }
                op.method == "DELETE" && op.path.startsWith("$base/") ->
                    subId(op.path, base)?.let { deletes.add(it) }
                (op.method == "PUT" || op.method == "PATCH") && op.path.startsWith("$base/") ->
                    subId(op.path, base)?.let { id -> bodyObj(op)?.let { edits.getOrPut(id) { mutableListOf() }.add(it) } }
            }
        }
        return Overlay(creates, edits.mapValues { it.value.toList() }, deletes)
    }

    private fun bodyObj(op: OutboxOp): JsonObject? {
        // A blank or non-object body yields null, so such a PUT/PATCH adds no edit. DELETE does
        // not need a body.
        val raw = op.body?.takeIf { it.isNotBlank() } ?: return null
        return runCatching { OfflineStore.json.parseToJsonElement(raw).jsonObject }.getOrNull()
    }

    /** Entités « créées hors ligne » (id négatifs), affichées en tête de liste. */
    private fun pendingCreated(ov: Overlay): List<T> = ov.creates.mapIndexedNotNull { i, body ->
        val m = body.toMutableMap()
        // Temporary ids run -1, -2, … in queue order: the third pending POST gets -3.
        // cancelPending turns it back into index 2 with -id - 1, so both sides must count the same
        // POSTs in the same order.
        m["id"] = JsonPrimitive(-(i + 1)) // identifiant temporaire négatif
        runCatching {
            // A body that does not decode is dropped, but its index is still used, so later
            // creations keep ids that match their POST position.
            OfflineStore.json.decodeFromJsonElement(elementSerializer(), JsonObject(m))
        }.getOrNull()
    }

    private fun applyEdits(item: T, ov: Overlay): T {
        val id = idOf(item) ?: return item
        val eds = ov.edits[id] ?: return item
        var obj = OfflineStore.json.encodeToJsonElement(elementSerializer(), item).jsonObject
        // Edits are merged in queue order and right-hand keys win, so the latest PUT/PATCH for a
        // field is what shows.
        for (e in eds) obj = JsonObject(obj + e)
        return runCatching {
            // If the merged object no longer decodes, the item is shown without its pending edits.
            OfflineStore.json.decodeFromJsonElement(elementSerializer(), obj)
        }.getOrNull() ?: item
    }

    /** Annule une écriture en attente sur l'élément [id] (le retire de la file). */
    fun cancelPending(id: Int) {
        val base = collectionPath() ?: return
        val pending = Outbox.pending()
        if (id < 0) {
            // création locale : retirer la POST correspondante (l'id négatif −n = n-ième POST)
            val post = pending.filter { it.method == "POST" && it.path == base }.getOrNull(-id - 1)
            post?.let { Outbox.remove(it.id) }
        } else {
            pending.filter { it.path.startsWith("$base/") && subId(it.path, base) == id }
                .forEach { Outbox.remove(it.id) }
        }
    }

    fun pendingKind(id: Int): PendingKind {
        // Negative ids are always local creations. The queue is not consulted.
        if (id < 0) return PendingKind.Created
        val ov = buildOverlay()
        return when {
            // Deletes are checked first, so an id with both an edit and a delete reports Deleted.
            id in ov.deletes -> PendingKind.Deleted
            id in ov.edits -> PendingKind.Modified
            else -> PendingKind.None
        }
    }

    init {
        load()
        // Réhydratation des préférences de liste (tri/période) persistées. Dispatched after the
        // constructors, so a subclass's default sort key does not overwrite the saved one.
        viewModelScope.launch(Dispatchers.Main) {
            val prefs = listPrefs.load(cacheKey())
            // A saved key that is no longer in sortOptions() is ignored and the current key is
            // kept.
            prefs.sortKey?.takeIf { it in sortOptions() }?.let { sortKey.value = it }
            prefs.sortAsc?.let { sortAsc.value = it }
            prefs.year?.let { year.value = it }
            // Persistance sortie de l'hydratation (drop(1) évite d'écraser au chargement).
            launch {
                // combine emits the current (just hydrated) pair on subscription; drop(1) skips it
                // so only user changes are written back.
                combine(sortKey, sortAsc) { k, a -> k to a }.drop(1).collect { (k, a) ->
                    listPrefs.saveSort(cacheKey(), k, a)
                }
            }
            launch { year.drop(1).collect { listPrefs.saveYear(cacheKey(), it) } }
        }

        // Rechargement à chaque nouveau signal de rafraîchissement.
        viewModelScope.launch {
            // init already called load(), so the signal's current value is skipped and only later
            // increments reload.
            refreshSignal.drop(1).collect { load() }
        }
    }

    /** Clé de cache de cet écran (sert aussi de clé aux préférences de liste). */
    protected abstract fun cacheKey(): String

    /** Appel réseau de chargement de la liste. */
    protected abstract suspend fun fetch(api: CockpitApi): List<T>

    /** Tri appliqué côté client à la liste filtrée (défaut : ordre reçu). */
    protected open fun sortedItems(items: List<T>): List<T> = items

    /** Applique le tri sélectionné côté client (sinon, ordre réseau). Les créations en
     *  attente (id négatifs) restent épinglées en haut, hors du tri. */
    fun displayed(items: List<T>): List<T> {
        val ov = buildOverlay()
        val merged = items.map { applyEdits(it, ov) }
        val filtered = filtered(merged)
        val sorted = sortedItems(filtered)
        // Direction is applied after sortedItems, and pending creations are prepended afterwards,
        // so they stay on top in both directions.
        val ordered = if (sortAsc.value) sorted else sorted.reversed()
        return pendingCreated(ov) + ordered
    }

    /** Clés de tri possibles ; vide par défaut. */
    open fun sortOptions(): List<String> = emptyList()
    fun onSortChange(k: String) { sortKey.value = k }
    fun toggleSortDir() { sortAsc.value = !sortAsc.value }

    /** Chemin de collection REST de l'entité : permet d'identifier les écritures
     *  POST/PUT/PATCH/DELETE de cet écran dans la file et de les projeter dans
     *  l'état affiché. Null par défaut (pas d'overlay). */
    protected open fun collectionPath(): String? = null

    /** Sérialiseur de l'entité (cache hors ligne, lecture de l'`id`, overlay). */
    protected abstract fun elementSerializer(): KSerializer<T>

    /** Date de l'élément ; null par défaut. */
    open fun itemDate(item: T): String? = null

    /** Filtre en mémoire par texte libre. */
    protected abstract fun matches(item: T, q: String): Boolean

    protected abstract fun store(items: List<T>)

    private fun loadFromCache(): List<T>? {
        val raw = offlineStore.load(cacheKey()) ?: return null
        // Unparseable cache content is treated the same as no cache.
        return runCatching { OfflineStore.json.decodeFromString(ListSerializer(elementSerializer()), raw) }.getOrNull()
    }

    fun onQueryChange(q: String) { query.value = q }

    /** Fixe l'année retenue pour le filtre de période. */
    fun onYearChange(y: Int) { year.value = y }

    /** Liste [items] filtrée par texte libre. */
    fun filtered(items: List<T>): List<T> {
        // matches() always receives a trimmed, lowercased query.
        val q = query.value.trim().lowercase()
        return if (q.isBlank()) items else items.filter { matches(it, q) }
    }

    fun load() {
        viewModelScope.launch {
          _refreshing.value = true
          try {
            // N'affiche « Chargement… » qu'au tout premier chargement (aucune donnée) :
            // un rechargement garde la liste à l'écran et l'ajuste via l'indicateur discret.
            if (_state.value !is ListState.Success) _state.value = ListState.Loading
            try {
                val s = settings.settings.first()
                // The finally block still resets refreshing after this early return.
                if (s.token.isBlank()) {
                    _state.value = ListState.Error("Aucun jeton configure (voir Reglages).")
                    return@launch
                }
                val items = fetch(ApiProvider.api(s))
                store(items)
                // A failed cache write does not fail the load. The fresh list is still shown.
                runCatching {
                    offlineStore.save(cacheKey(), OfflineStore.json.encodeToString(ListSerializer(elementSerializer()), items))
                }
                // Fresh network data clears the offline timestamp.
                _offlineSince.value = null
                _state.value = ListState.Success(items)
            } catch (e: HttpException) {
                _state.value = ListState.Error(
                    if (e.code() == 401) "Session expiree : reconnecte-toi." else "Erreur HTTP ${e.code()}."
                )
            } catch (e: IOException) {
                val cached = loadFromCache()
                if (cached != null) {
                    store(cached)
                    // The timestamp is the save time of the cached list, shown as the offline
                    // marker.
                    _offlineSince.value = offlineStore.savedAt(cacheKey())
                    _state.value = ListState.Success(cached)
                } else {
                    _state.value = ListState.Error("Hors ligne et aucune donnee en cache.")
                }
            } catch (e: Exception) {
                _state.value = ListState.Error("Erreur : ${e.message ?: e.javaClass.simpleName}")
            }
          } finally {
            _refreshing.value = false
          }
        }
    }
}
