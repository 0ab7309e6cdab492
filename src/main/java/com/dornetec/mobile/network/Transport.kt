package com.dornetec.mobile.network

import com.dornetec.mobile.data.ApiSettings
import com.dornetec.mobile.data.InstallId
import com.dornetec.mobile.data.Outbox
import com.dornetec.mobile.data.OutboxOp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Envoi HTTP vers le backend + rejeu de la file hors-ligne.
 *
 * Idempotence : chaque opération envoyée porte un header
 * `Idempotency-Key` stable (installation + id d'op de file).
 */
object Transport {

    private val json = Json { ignoreUnknownKeys = true }

    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

    /** Réponse HTTP en échec (code hors 2xx). */
    class HttpFailure(val code: Int) : Exception("HTTP $code")

    /**
     * Example: "<install>:42" or "<install>:42:photo". Each step gets its own key, so the expense
     * creation and the photo upload are never deduplicated against each other.
     */
    fun idempotencyKey(op: OutboxOp, step: String? = null): String =
        "${InstallId.current()}:${op.id}${if (step == null) "" else ":$step"}"

    /** Exécute une requête ; retourne le texte de réponse (vide si pas de corps). Échec HTTP → [HttpFailure]. */
    private fun exec(
        client: OkHttpClient,
        base: String,
        method: String,
        path: String,
        body: String?,
        idempotencyKey: String? = null,
    ): String {
        val reqBody = when {
            body != null -> body.toRequestBody(JSON_MEDIA)
            // POST, PUT and PATCH need a body, so "{}" is sent when none is given.
            method == "POST" || method == "PUT" || method == "PATCH" -> "{}".toRequestBody(JSON_MEDIA)
            else -> null
        }
        val req = Request.Builder()
            .url(base + path)
            .method(method, reqBody)
            .apply { if (idempotencyKey != null) header("Idempotency-Key", idempotencyKey) }
            .build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw HttpFailure(resp.code)
            return resp.body?.string() ?: ""
        }
    }

    /**
     * Unlike extractId, this has no fallback to "owner_id".
     */
    private fun parseId(bodyStr: String): Int? = runCatching {
        json.parseToJsonElement(bodyStr).jsonObject["id"]?.jsonPrimitive?.int
    }.getOrNull()

    /** Lit `id` (ou à défaut `owner_id`) dans une réponse JSON ; null si absent ou illisible. */
    fun extractId(bodyStr: String): Int? = runCatching {
        val obj = json.parseToJsonElement(bodyStr).jsonObject
        (obj["id"] ?: obj["owner_id"])?.jsonPrimitive?.int
    }.getOrNull()

    /**
     * Joue une opération via [ApiProvider] pour [settings]. Pour
     * `receipt_photo`, enchaîne création du frais puis upload de justificatif.
     */
    suspend fun send(settings: ApiSettings, op: OutboxOp): String =
        withContext(Dispatchers.IO) {
            val client = ApiProvider.client(settings)
            val base = ApiProvider.baseUrl(settings)
            when (op.kind) {
                "receipt_photo" -> {
                    val createdBody = exec(
                        client, base, "POST", "frais", op.body,
                        idempotencyKey = idempotencyKey(op, step = "frais"),
                    )
                    // If no id can be read or there is no photo, only the expense is created, and
                    // the op still counts as sent.
                    val freshId = parseId(createdBody)
                    if (freshId != null && !op.photoBase64.isNullOrBlank()) {
                        val payload = buildJsonObject {
                            put("image_base64", JsonPrimitive(op.photoBase64))
                        }.toString()
                        exec(
                            client, base, "POST", "frais/$freshId/justificatif", payload,
                            idempotencyKey = idempotencyKey(op, step = "photo"),
                        )
                    }
                    // This returns the creation response, not the upload's, so extractId sees the
                    // expense id.
                    createdBody
                }
                "bien_edit" -> {
                    // On lit l'état serveur courant et on ne met à jour QUE les
                    // champs explicitement édités (clés du body) — les autres
                    // gardent leur valeur actuelle.
                    val currentStr = exec(client, base, "GET", op.path, null)
                    val current = json.parseToJsonElement(currentStr).jsonObject
                    val edited =
                        if (!op.body.isNullOrBlank()) json.parseToJsonElement(op.body).jsonObject
                        else buildJsonObject { }
                    val merged = buildJsonObject {
                        current.forEach { (k, v) -> put(k, v) }
                        // Example: current {a:1,b:2} and edited {b:3} give {a:1,b:3}.
                        edited.forEach { (k, v) -> put(k, v) } // les champs édités écrasent
                    }.toString()
                    exec(
                        client, base, "PUT", op.path, merged,
                        idempotencyKey = idempotencyKey(op, step = "put"),
                    )
                }
                else -> {
                    exec(
                        client, base, op.method, op.path, op.body,
                        idempotencyKey = idempotencyKey(op),
                    )
                }
            }
        }

    /** Rejoue la file. Retourne les libellés rejoués. Arrêt sur 401, blocage si enfant lie. */
    suspend fun flush(settings: ApiSettings): List<String> {
        if (settings.token.isBlank()) return emptyList()
        val done = mutableListOf<String>()
        for (opSnap in Outbox.all()) {
            // Re-lire l'op : elle a pu être modifiée ou supprimée entre-temps.
            val op = Outbox.all().firstOrNull { it.id == opSnap.id } ?: continue
            if (op.error != null) continue
            if (op.refs.isNotEmpty()) {
                val needed = op.refs.values.toSet()
                val children = Outbox.all().filter { it.tempId != null && it.tempId in needed }
                // A dependent op waits while any child it references by temp id is still queued
                // without an error. If every such child has failed or is gone, the op can never
                // resolve, so it is marked failed.
                if (children.any { it.error == null }) continue // enfant plus tard → patienter
                Outbox.markFailed(op.id, "Element lie non cree")
                continue
            }
            try {
                val respStr = send(settings, op)
                Outbox.remove(op.id)
                done.add(op.label)
                if (op.tempId != null) {
                    extractId(respStr)?.let { Outbox.resolveRefs(op.tempId, it) }
                }
            } catch (e: HttpFailure) {
                // On 401 the op is left unmarked and the whole flush stops, so the queue is
                // replayed unchanged once the token works again.
                if (e.code == 401) return done // token invalide → on arrête, sans marquer
                if (e.code in 400..499) {
                    Outbox.markFailed(op.id, "Refuse par le serveur (HTTP ${e.code})")
                }
                // autres codes → on laisse en file, rejeu au prochain flush
            } catch (e: Exception) {
                // Any other exception, including an unparsable GET body in "bien_edit", ends the
                // flush. The current op and the ops after it stay queued in order.
                return done // panne réseau → flush suivant
            }
        }
        return done
    }
}
