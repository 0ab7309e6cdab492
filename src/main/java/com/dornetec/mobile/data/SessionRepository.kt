/*
 * Signs a user in and out against the server's auth endpoints and decides when locally cached
 * business data must be wiped because another account or organisation takes over. login posts
 * credentials through the shared OkHttp client and builds an Account from the reply. It then
 * compares the stored data owner with the new account identity, and only after that saves the
 * session and resets SessionBus. Within this class, clearLocalData runs only when the Outbox is
 * empty, and pendingForAnotherAccount lets the caller ask the user before calling login with
 * discardPending. logout revokes the token on a best-effort basis before clearing it.
 */
package com.dornetec.mobile.data

import android.content.Context
import android.os.Build
import com.dornetec.mobile.network.ApiProvider
import com.dornetec.mobile.network.SessionBus
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Connexion / déconnexion / isolation des données par organisation.
 */
class SessionRepository(context: Context) {
    private val app = context.applicationContext
    internal val store = SettingsStore(app)
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()

    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Si l'on se connecte avec un AUTRE compte alors que des écritures hors‑ligne attendent,
     * retourne (compte d'origine, nb d'écritures en attente). null si rien à protéger.
     */
    suspend fun pendingForAnotherAccount(email: String): Pair<String, Int>? {
        val owner = store.dataOwner() ?: return null
        val ownerEmail = owner.substringBefore("|")
        val n = Outbox.all().size
        // Only the typed email is trimmed and lowercased, and only the email part is compared, so
        // the same email under a different organisation returns null here.
        if (n > 0 && ownerEmail != email.trim().lowercase()) return ownerEmail to n
        return null
    }

    /** Connexion email + mot de passe. discardPending=true supprime les écritures non synchronisées en cas de changement de compte. */
    suspend fun login(baseUrl: String, email: String, password: String, discardPending: Boolean = false): LoginResult =
        withContext(Dispatchers.IO) {
            try {
                // Null Build fields are dropped, and a blank result falls back to "Android".
                val deviceName = listOf(Build.MANUFACTURER, Build.MODEL).filterNotNull().joinToString(" ")
                    .trim().ifBlank { "Android" }
                val body = buildJsonObject { put("email", email.trim()); put("password", password); put("device_name", deviceName) }.toString()
                val url = ApiProvider.normalizeBaseUrl(baseUrl) + "auth/login"
                client.newCall(Request.Builder().url(url).post(body.toRequestBody(jsonMedia)).build()).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // Any non-2xx reply returns before parsing, so nothing is saved or purged.
                    if (!resp.isSuccessful) return@withContext LoginResult.Error(errorMessage(resp.code, raw))
                    val root = OfflineStore.json.parseToJsonElement(raw).jsonObject
                    // A missing "organisation" or "id" throws here, which the generic catch turns
                    // into the "unexpected reply" error.
                    val org = root["organisation"]!!.jsonObject
                    val account = Account(
                        email = root.str("email"),
                        orgId = org["id"]!!.jsonPrimitive.int,
                        orgName = org.str("name"),
                        role = root.str("role"),
                        roleLabel = root.str("role_label"),
                    )
                    val token = root.str("token")
                    // str returns "" for a missing token, so the login fails before any local
                    // state changes.
                    if (token.isBlank()) return@withContext LoginResult.Error("Reponse du serveur incomplete.")
                    // Autre compte/org : purge l'outbox seulement si demandé, puis le cache local s'il n'y a plus rien en attente.
                    val prev = store.dataOwner()
                    // On a first login prev is null, so the existing cache is kept.
                    if (prev != null && prev != account.identity) {
                        if (discardPending) Outbox.clearAll()
                        // If pending writes remain because discardPending was false, the previous
                        // owner's cache stays on disk.
                        if (Outbox.all().isEmpty()) clearLocalData()
                    }
                    // The session and the new owner are saved only after the purge, so the
                    // comparison above still sees the previous owner.
                    store.saveSession(baseUrl, token, account)
                    SessionBus.reset()
                    LoginResult.Ok(account)
                }
            } catch (e: IOException) {
                // IOException is caught before Exception, so network failures get their own
                // message.
                LoginResult.Error("Serveur injoignable. Verifie ta connexion internet (et l'adresse du serveur).")
            } catch (e: Exception) {
                LoginResult.Error("Reponse inattendue du serveur (${e.javaClass.simpleName}).")
            }
        }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        val s = store.settings.first()
        // runCatching swallows server or network failures, so logout always goes on to clear local
        // state.
        if (s.token.isNotBlank()) runCatching {
            val url = ApiProvider.normalizeBaseUrl(s.baseUrl) + "auth/logout"
            client.newCall(Request.Builder().url(url).header("Authorization", "Bearer ${s.token}").post("{}".toRequestBody(jsonMedia)).build()).execute().close()
        }
        // Purge les données métier seulement s'il n'y a pas d'écriture hors‑ligne en attente ;
        // l'outbox elle-même n'est pas vidée ici.
        if (Outbox.all().isEmpty()) clearLocalData()
        // The token is cleared even when pending writes keep the cache.
        store.clearToken()
    }

    fun clearLocalData() {
        // Deletes the on-disk offline cache and then resets every in-memory Cache list to empty.
        File(app.filesDir, "offline_cache").deleteRecursively()
        Cache.prospects = emptyList(); Cache.owners = emptyList(); Cache.biens = emptyList()
        Cache.trips = emptyList(); Cache.receipts = emptyList(); Cache.vehicles = emptyList(); Cache.categories = emptyList()
    }

    /**
     * Returns "" when the key is absent or the value is a JSON null.
     */
    internal fun JsonObject.str(key: String): String =
        this[key]?.jsonPrimitive?.contentOrNull.orEmpty()

    internal fun errorMessage(code: Int, raw: String): String {
        // If the body is not a JSON object, detail becomes null instead of throwing.
        val detail = runCatching { OfflineStore.json.parseToJsonElement(raw).jsonObject["detail"]?.jsonPrimitive?.contentOrNull }.getOrNull()
        return when (code) {
            // For 401 and 404 any server detail is ignored.
            401 -> "Email ou mot de passe incorrect."
            404 -> "Ce serveur ne propose pas la connexion par email : verifie l'adresse du serveur."
            else -> detail ?: "Erreur du serveur ($code)."
        }
    }
}
