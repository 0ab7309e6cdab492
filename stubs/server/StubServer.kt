// Stand-in for the business's REST server, for tests and the local start: serves the app's REST API
// under /api/ on the JDK's built-in HTTP server (127.0.0.1), with bearer-token login and
// Idempotency-Key replay, from the in-memory data of StubStore.kt (seeded from stubs/seed.json).
// Manual start: run main with an optional port (default 8080) and an optional seed file path.
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID

class StubServer(seedFile: File = File("stubs/seed.json")) {
    companion object {
        /** The seeded account (see stubs/seed.json). */
        const val EMAIL = "gestion@cockpit.test"
        const val PASSWORD = "stub-secret-42"
    }

    private val store = StubStore(seedFile)
    private val tokens = mutableSetOf<String>()
    /** Idempotency-Key -> first (status, body) answered for it. */
    private val replies = mutableMapOf<String, Pair<Int, String>>()
    private val dataLock = Any()
    private val lifeLock = Any()
    private var server: HttpServer? = null
    private var port = 0

    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** Binds 127.0.0.1:[port] (0 = any free port) and returns the bound port; data survives stop()/start(). */
    fun start(port: Int = 0): Int = synchronized(lifeLock) {
        server?.let { return this.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/api/") { handle(it) }
        s.start()
        server = s
        this.port = s.address.port
        this.port
    }

    fun stop() {
        synchronized(lifeLock) { server?.stop(0); server = null }
    }

    private fun handle(ex: HttpExchange) {
        val (status, text) = try {
            synchronized(dataLock) { answer(ex) }
        } catch (e: Exception) {
            500 to detail("Erreur interne : ${e.message}")
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun detail(msg: String?) = buildJsonObject { put("detail", msg ?: "") }.toString()

    private fun answer(ex: HttpExchange): Pair<Int, String> {
        val method = ex.requestMethod.uppercase()
        val seg = ex.requestURI.rawPath.removePrefix("/api/").split('/').filter { it.isNotEmpty() }
            .map { URLDecoder.decode(it, Charsets.UTF_8) }
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = "$method " + seg.joinToString("/") { if (it.toIntOrNull() != null) "#" else it }
        val id = seg.firstNotNullOfOrNull { it.toIntOrNull() } ?: 0
        if (route == "POST auth/login") return run(raw) { login(it) }

        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        if (token == null || token !in tokens) return 401 to detail("Non authentifie : jeton absent ou expire.")
        // A key already seen gets its first answer again; 401 and 5xx answers are never kept.
        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.takeIf { it.isNotBlank() }
        key?.let { k -> replies[k]?.let { return it } }
        val res = run(raw) { body -> dispatch(route, id, query, body, token) }
        if (key != null && res.first < 500) replies[key] = res
        return res
    }

    private fun run(raw: String, f: (JsonObject) -> Pair<Int, JsonElement>): Pair<Int, String> = try {
        val body = if (raw.isBlank()) JsonObject(emptyMap())
        else Json.parseToJsonElement(raw) as? JsonObject ?: throw ApiError(400, "Corps JSON attendu (objet).")
        f(body).let { it.first to it.second.toString() }
    } catch (e: ApiError) {
        e.status to detail(e.message)
    } catch (e: SerializationException) {
        400 to detail("JSON invalide : ${e.message}")
    }

    private fun login(body: JsonObject): Pair<Int, JsonElement> {
        val acc = store.account
        if (body.str("email")?.trim()?.lowercase() != acc.str("email")?.lowercase() || body.str("password") != acc.str("password"))
            throw ApiError(401, "Email ou mot de passe incorrect.")
        val token = UUID.randomUUID().toString()
        tokens += token
        return 200 to buildJsonObject {
            put("token", token); put("email", acc.str("email")); put("role", acc.str("role")); put("role_label", acc.str("role_label"))
            putJsonObject("organisation") { put("id", store.org.int("id")); put("name", store.org.str("name")) }
        }
    }

    /** URL prefix -> table of the plain list/read/create/update/delete routes. */
    private val resources = mapOf("biens" to "biens", "proprietaires" to "proprietaires", "crm/prospects" to "prospects",
        "deplacements" to "deplacements", "frais" to "frais", "vehicules" to "vehicules", "notes" to "notes")

    private fun dispatch(route: String, id: Int, q: Map<String, String>, body: JsonObject, token: String): Pair<Int, JsonElement> {
        val s = store
        return 200 to when (route) {
            "POST auth/logout" -> { tokens.remove(token); buildJsonObject { put("ok", true) } }
            "GET me" -> buildJsonObject { put("user", s.account.str("name") ?: s.account.str("email")) }
            "GET dashboard/kpis" -> s.kpis()
            "GET dashboard/tableau-annuel" -> s.annualTable()
            "GET carte/points" -> s.mapPoints()
            "POST carte/itineraire/preview" -> s.preview(body)
            "POST carte/itineraire" -> s.createItinerary(body)
            "GET deplacements/adresses" -> s.suggestions(q["q"].orEmpty())
            "POST deplacements/distance" -> s.distance(body)
            "GET frais/categories" -> s.categoryNames()
            "POST frais/categoriser" -> s.categorize(body)
            "POST frais/#/justificatif" -> s.attachImage(id, body)
            "PATCH frais/#/statut" -> s.patch("frais", id, "status", body)
            "PATCH frais/#/categorie" -> s.patch("frais", id, "category", body)
            "PATCH crm/prospects/#/etape" -> s.patch("prospects", id, "stage", body)
            "POST crm/prospects/#/convertir" -> s.convert(id)
            "GET biens/#/notes" -> s.notes(id, q["period"])
            "POST biens/#/notes" -> return 201 to s.addNote(id, body)
            else -> return crud(route, id, body)
        }
    }

    private fun crud(route: String, id: Int, body: JsonObject): Pair<Int, JsonElement> {
        val method = route.substringBefore(' ')
        val path = route.substringAfter(' ')
        val byId = path.endsWith("/#")
        val t = resources[path.removeSuffix("/#")] ?: throw ApiError(404, "Route inconnue : $route")
        return when {
            method == "GET" && !byId -> 200 to store.list(t)
            method == "GET" -> 200 to store.view(t, store.get(t, id))
            method == "POST" && !byId -> 201 to store.create(t, body)
            method == "PUT" && byId -> 200 to store.update(t, id, body)
            method == "DELETE" && byId -> 200 to store.delete(t, id)
            else -> throw ApiError(405, "Methode non permise : $route")
        }
    }
}

/** Manual start: `StubServerKt [port=8080] [seed=stubs/seed.json]`, runs until killed. */
fun main(args: Array<String>) {
    val server = StubServer(File(args.getOrNull(1) ?: "stubs/seed.json"))
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stub REST server on ${server.baseUrl} - login ${StubServer.EMAIL} / ${StubServer.PASSWORD}")
    Thread.currentThread().join()
}
