package com.dornetec.mobile.data

import android.content.Context
import java.io.File
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Cola de escrituras pendientes, persistida en disco como OutboxOp.
 *
 * Los IDs temporales son negativos (desde -100_000 hacia abajo) y se generan con `nextTempId`.
 * `resolveRefs` reemplaza esos IDs en los cuerpos de ops ya encoladas por el server_id definitivo.
 */
object Outbox {
    private var file: File? = null
    private var seqFile: File? = null
    private var seq = -100_000

    private val _ops = MutableStateFlow<List<OutboxOp>>(emptyList())
    val ops: StateFlow<List<OutboxOp>> = _ops

    fun init(context: Context) {
        // Runs once per process. Later calls keep the first files.
        if (file != null) return
        val dir = context.applicationContext.filesDir
        file = File(dir, "outbox.json")
        seqFile = File(dir, "outbox_seq")
        // Recuperar la secuencia desde disco (no colisionar con IDs anteriores).
        val saved = seqFile?.takeIf { it.exists() }?.readText()?.trim()?.toIntOrNull()
        seq = saved ?: -100_000
        _ops.value = load()
    }

    /** Solo para tests: resetea el estado en memoria, borra los archivos y vuelve a inicializar. */
    fun resetForTest(context: Context) {
        file = null
        seqFile = null
        seq = -100_000
        _ops.value = emptyList()
        File(context.applicationContext.filesDir, "outbox.json").delete()
        File(context.applicationContext.filesDir, "outbox_seq").delete()
        init(context)
    }

    /** ID temporal para registros creados offline (negativo, sin colisión). */
    fun nextTempId(): Int = synchronized(this) {
        // Returns the current value, then stores the next one. With seq -100000, this returns
        // -100000 and the file holds -100001.
        val id = seq--
        runCatching { seqFile?.writeText(seq.toString()) }
        id
    }

    /**
     * Cuando una op con temp_id recibió server_id, sustituye ese temp_id en los cuerpos
     * de cualquier op pendiente que lo referenciaba.
     */
    @Synchronized
    fun resolveRefs(tempId: Int, serverId: Int) {
        var changed = false
        val updated = _ops.value.map { op ->
            if (op.refs.values.none { it == tempId }) return@map op
            changed = true
            // Only fields holding this tempId are patched. With refs {a=-100000, b=-100001},
            // resolving -100000 to 42 sets a=42 and keeps ref b.
            val newBody = patchBody(op.body, op.refs.filter { it.value == tempId }.keys, serverId)
            // Una vez resuelto, quitamos esa ref del mapa.
            op.copy(body = newBody, refs = op.refs.filter { it.value != tempId })
        }
        // Disk is written only when some op referenced tempId.
        if (changed && persist(updated)) _ops.value = updated
    }

    /** Reemplaza las claves `fields` en el cuerpo JSON por `serverId`. */
    private fun patchBody(body: String?, fields: Set<String>, serverId: Int): String? {
        // A blank body, or one that is not a JSON object, comes back unchanged. The ref is still
        // dropped.
        if (body.isNullOrBlank()) return body
        return runCatching {
            val obj = OfflineStore.json.parseToJsonElement(body).jsonObject.toMutableMap()
            fields.forEach { key -> obj[key] = JsonPrimitive(serverId) }
            OfflineStore.json.encodeToString(JsonObject.serializer(), JsonObject(obj))
        }.getOrDefault(body)
    }

    @Synchronized
    fun enqueue(op: OutboxOp): Result<Unit> {
        val updated = _ops.value + op
        // Disk is written before the flow is published. A failed write leaves the queue as the
        // file has it and comes back as a failure for the caller to show.
        if (!persist(updated)) return Result.failure(IOException("Impossible d'enregistrer l'ecriture hors-ligne."))
        _ops.value = updated
        return Result.success(Unit)
    }

    @Synchronized
    fun remove(id: Long) {
        val updated = _ops.value.filter { it.id != id }
        if (persist(updated)) _ops.value = updated
    }

    @Synchronized
    fun markFailed(id: Long, error: String) {
        val updated = _ops.value.map { if (it.id == id) it.copy(error = error, failedAt = System.currentTimeMillis()) else it }
        if (persist(updated)) _ops.value = updated
    }

    /** Descarta todos los cambios locales que no se pudieron sincronizar (rompe el atasco). */
    @Synchronized
    fun discardFailed() {
        // Ops with an error count as failed and the rest as pending.
        val updated = _ops.value.filter { it.error == null }
        if (persist(updated)) _ops.value = updated
    }

    /** Reintenta todas las operaciones fallidas resetando su error. */
    @Synchronized
    fun retryFailed() {
        val updated = _ops.value.map {
            if (it.error != null) it.copy(error = null, failedAt = 0L) else it
        }
        if (persist(updated)) _ops.value = updated
    }

    /** Vacía toda la outbox. */
    @Synchronized
    fun clearAll() {
        if (persist(emptyList())) _ops.value = emptyList()
    }

    fun all(): List<OutboxOp> = _ops.value
    fun pending(): List<OutboxOp> = _ops.value.filter { it.error == null }
    fun failed(): List<OutboxOp> = _ops.value.filter { it.error != null }

    private fun load(): List<OutboxOp> {
        val f = file ?: return emptyList()
        if (!f.exists()) return emptyList()
        // A missing, unreadable or undecodable file gives an empty queue.
        return runCatching { OfflineStore.json.decodeFromString(ListSerializer(OutboxOp.serializer()), f.readText()) }.getOrDefault(emptyList())
    }

    /** Writes the queue; false when it could not, and the file then still holds the previous queue. */
    private fun persist(list: List<OutboxOp>): Boolean {
        // Before init there is no file, and changes live only in memory.
        val f = file ?: return true
        // Written beside the file, then renamed over it, so a failed write never truncates it.
        val tmp = File(f.path + ".tmp")
        return runCatching {
            tmp.writeText(OfflineStore.json.encodeToString(ListSerializer(OutboxOp.serializer()), list))
        }.isSuccess && tmp.renameTo(f)
    }
}
