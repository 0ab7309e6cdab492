// Stand-in for the business's REST server, for tests and the local start: the in-memory data
// (seeded from stubs/seed.json) and everything computed from it (output-only fields, dashboard,
// map pins, address suggestions, distances, itineraries, expense categories).
// StubServer.kt serves it over HTTP.
package stub.server

import kotlinx.serialization.json.*
import java.io.File
import java.text.Normalizer
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import kotlin.math.*

internal class ApiError(val status: Int, message: String) : Exception(message)

internal typealias Rec = MutableMap<String, JsonElement>

internal fun Map<String, JsonElement>.str(k: String): String? =
    (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
internal fun Map<String, JsonElement>.int(k: String): Int? = str(k)?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
internal fun Map<String, JsonElement>.dbl(k: String): Double? = str(k)?.toDoubleOrNull()
private fun Map<String, JsonElement>.obj(k: String): JsonObject = this[k] as? JsonObject ?: JsonObject(emptyMap())
private fun r1(x: Double) = Math.round(x * 10) / 10.0
private fun r2(x: Double) = Math.round(x * 100) / 100.0

/** How addresses, labels and keywords are compared: no accents, lowercase, commas dropped, single spaces. */
internal fun fold(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
    .lowercase().replace('\u2019', '\'').replace(',', ' ').replace(Regex("\\s+"), " ").trim()

private val MONTHS = listOf("Janvier", "Fevrier", "Mars", "Avril", "Mai", "Juin", "Juillet", "Aout",
    "Septembre", "Octobre", "Novembre", "Decembre")
private fun monthLabel(ym: YearMonth) = "${MONTHS[ym.monthValue - 1]} ${ym.year}"

/** Keys the server owns: never taken from a request body. */
private val SERVER_KEYS = setOf("id", "proprietaire", "owner_email", "owner_phone", "nb_biens", "vehicle_name",
    "from_property", "to_property", "owner_name", "prospect_name", "justificatif", "image_base64", "converted_owner_id")
private val CONTACT_KEYS = listOf("civilite", "first_name", "last_name", "email", "phone", "company", "siret", "tva",
    "address", "postal_code", "city", "notes", "lat", "lon")
private val RECEIPT_STATUSES = listOf("a_valider", "valide", "refuse", "rembourse")
private val CRM_STAGES = listOf("Prospect", "Contacte", "Reponse", "RDV", "Proposition", "Signe", "Perdu")

/** A known address: a bien, an owner, a prospect or the office. */
private class Place(val type: String, val id: Int, val label: String, val street: String, val postal: String,
                    val city: String, val lat: Double?, val lon: Double?) {
    val full = listOf(street, postal, city).filter { it.isNotBlank() }.joinToString(" ")
    val display = listOf(street, "$postal $city".trim()).filter { it.isNotBlank() }.joinToString(", ")
}

/** One point of an itinerary; [stop] is the stop object of the request (null for the start). */
private class Pt(val label: String, val address: String, val lat: Double?, val lon: Double?, val stop: JsonObject?)

internal class StubStore(seedFile: File) {
    private val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
    val org = seed.obj("organisation")
    val account = seed.obj("account")
    private val office = org.obj("office")
    private val tables = LinkedHashMap<String, LinkedHashMap<Int, Rec>>()
    private val nextIds = HashMap<String, Int>()
    private val categories = seed["categories"]!!.jsonArray.map { c ->
        c.jsonObject.str("name")!! to c.jsonObject["keywords"]!!.jsonArray.map { fold(it.jsonPrimitive.content) }
    }
    /** (month, type, amount) of the seeded revenue entries. */
    private val revenues = seed["revenues"]!!.jsonArray.map { e ->
        val o = e.jsonObject
        Triple(o.str("month")?.let(YearMonth::parse) ?: YearMonth.now().minusMonths((o.int("months_ago") ?: 0).toLong()),
            o.str("type") ?: "autre", o.dbl("amount") ?: 0.0)
    }

    init {
        for (t in listOf("proprietaires", "biens", "prospects", "vehicules", "deplacements", "frais", "notes")) {
            val rows = LinkedHashMap<Int, Rec>()
            seed[t]?.jsonArray?.forEach { e -> val r: Rec = LinkedHashMap(e.jsonObject); datesOf(t, r); rows[r.int("id")!!] = r }
            tables[t] = rows
            nextIds[t] = (rows.keys.maxOrNull() ?: 0) + 1
        }
    }

    /** Turns a seed record's "months_ago" (+ "day") into its date, or into the period of a note. */
    private fun datesOf(t: String, r: Rec) {
        val ago = r.remove("months_ago")?.jsonPrimitive?.int ?: return
        val ym = YearMonth.now().minusMonths(ago.toLong())
        val d = minOf(ym.atDay(minOf(r.remove("day")?.jsonPrimitive?.int ?: 1, ym.lengthOfMonth())), LocalDate.now())
        if (t == "notes") {
            r["period"] = JsonPrimitive(ym.toString()); r.putIfAbsent("created_at", JsonPrimitive("$d 09:00:00"))
        } else r["date"] = JsonPrimitive(d.toString())
    }

    // ---------------------------------------------------------------- records

    fun table(t: String) = tables[t] ?: throw ApiError(404, "Ressource inconnue : $t")
    fun get(t: String, id: Int): Rec = table(t)[id] ?: throw ApiError(404, "Introuvable : $t/$id")

    fun list(t: String): JsonArray {
        var rows: List<Rec> = table(t).values.toList()
        if (t == "deplacements" || t == "frais")
            rows = rows.sortedWith(compareByDescending<Rec> { it.str("date") ?: "" }.thenByDescending { it.int("id") })
        return JsonArray(rows.map { view(t, it) })
    }

    fun create(t: String, body: Map<String, JsonElement>): JsonObject {
        if (t == "biens" && body.int("owner_id") == null) throw ApiError(422, "Proprietaire obligatoire.")
        val r: Rec = LinkedHashMap()
        when (t) {
            "biens" -> r["status"] = JsonPrimitive("actif")
            "prospects" -> r["stage"] = JsonPrimitive("Prospect")
            "frais" -> r["status"] = JsonPrimitive("a_valider")
            "deplacements" -> r["date"] = JsonPrimitive(LocalDate.now().toString())
        }
        merge(t, r, body)
        val id = nextIds.getValue(t)
        nextIds[t] = id + 1
        table(t)[id] = (linkedMapOf<String, JsonElement>("id" to JsonPrimitive(id)) + r).toMutableMap()
        return view(t, get(t, id))
    }

    fun update(t: String, id: Int, body: Map<String, JsonElement>): JsonObject {
        val r = get(t, id); merge(t, r, body); return view(t, r)
    }

    /** Copies the body's keys (nulls included) except the server's own; a trip's round_trip is kept as 0/1. */
    private fun merge(t: String, r: Rec, body: Map<String, JsonElement>) {
        if (t == "biens" && body.containsKey("owner_id") && body.int("owner_id") !in table("proprietaires"))
            throw ApiError(422, "Proprietaire inconnu.")
        for ((k, v) in body) if (k !in SERVER_KEYS) r[k] = v
        if (t == "deplacements") {
            val rt = r.str("round_trip")
            r["round_trip"] = JsonPrimitive(if (rt == "true" || (rt?.toDoubleOrNull() ?: 0.0) != 0.0) 1 else 0)
        }
    }

    /** Deletes a record; an owner takes its biens with it, a bien its notes; receipts lose a deleted trip. */
    fun delete(t: String, id: Int): JsonObject {
        get(t, id); table(t).remove(id)
        when (t) {
            "proprietaires" -> table("biens").values.filter { it.int("owner_id") == id }.forEach { delete("biens", it.int("id")!!) }
            "biens" -> table("notes").values.removeIf { it.int("property_id") == id }
            "deplacements" -> table("frais").values.filter { it.int("trip_id") == id }.forEach { it["trip_id"] = JsonNull }
        }
        return buildJsonObject { put("ok", true) }
    }

    fun patch(t: String, id: Int, key: String, body: JsonObject): JsonObject {
        val v = body.str(key)?.trim().orEmpty()
        val allowed = when (key) { "status" -> RECEIPT_STATUSES; "stage" -> CRM_STAGES; else -> null }
        if (v.isEmpty() || (allowed != null && v !in allowed)) throw ApiError(422, "Valeur invalide pour $key : '$v'")
        val r = get(t, id); r[key] = JsonPrimitive(v); return view(t, r)
    }

    fun personName(r: Map<String, JsonElement>) = listOfNotNull(r.str("first_name"), r.str("last_name"))
        .joinToString(" ").trim().ifBlank { r.str("company") ?: r.str("email") ?: "" }
    private fun nameOf(t: String, r: Map<String, JsonElement>) = if (t == "biens" || t == "vehicules") r.str("name") ?: "" else personName(r)

    /** A record as answered, with the fields computed from the other records. */
    fun view(t: String, r: Map<String, JsonElement>): JsonObject = buildJsonObject {
        r.forEach { (k, v) -> if (k != "image_base64") put(k, v) }
        fun nameVia(table: String, key: String) =
            r.int(key)?.let { tables[table]!![it] }?.let { JsonPrimitive(nameOf(table, it)) } ?: JsonNull
        when (t) {
            "biens" -> {
                val o = r.int("owner_id")?.let { tables["proprietaires"]!![it] }
                put("proprietaire", o?.let { JsonPrimitive(personName(it)) } ?: JsonNull)
                put("owner_email", o?.get("email") ?: JsonNull); put("owner_phone", o?.get("phone") ?: JsonNull)
            }
            "proprietaires" -> put("nb_biens", tables["biens"]!!.values.count { it.int("owner_id") == r.int("id") })
            "deplacements" -> {
                put("vehicle_name", nameVia("vehicules", "vehicle_id"))
                put("from_property", nameVia("biens", "from_property_id")); put("to_property", nameVia("biens", "to_property_id"))
                put("owner_name", nameVia("proprietaires", "owner_id")); put("prospect_name", nameVia("prospects", "prospect_id"))
            }
            "frais" -> put("justificatif", r.containsKey("image_base64"))
        }
    }

    /** A prospect becomes a new owner (its contact fields copied) once; later calls answer that owner. */
    fun convert(id: Int): JsonObject {
        val p = get("prospects", id)
        p.int("converted_owner_id")?.takeIf { it in table("proprietaires") }?.let {
            return buildJsonObject { put("owner_id", it); put("created", false) }
        }
        val owner = create("proprietaires", CONTACT_KEYS.filter { it in p }.associateWith { p[it]!! })
        p["converted_owner_id"] = owner["id"]!!
        return buildJsonObject { put("owner_id", owner["id"]!!); put("created", true) }
    }

    fun attachImage(id: Int, body: JsonObject): JsonObject {
        val r = get("frais", id)
        val img = body.str("image_base64")?.takeIf { it.isNotBlank() } ?: throw ApiError(422, "image_base64 manquant.")
        r["image_base64"] = JsonPrimitive(img)
        return buildJsonObject { put("id", id); put("ok", true) }
    }

    // ---------------------------------------------------------------- notes

    fun notes(bienId: Int, period: String?): JsonArray {
        get("biens", bienId)
        return JsonArray(table("notes").values
            .filter { it.int("property_id") == bienId && (period.isNullOrBlank() || it.str("period") == period) }
            .map { view("notes", it) })
    }

    fun addNote(bienId: Int, body: JsonObject): JsonObject {
        get("biens", bienId)
        return create("notes", body + mapOf(
            "property_id" to JsonPrimitive(bienId),
            "period" to JsonPrimitive(body.str("period")?.takeIf { it.isNotBlank() } ?: YearMonth.now().toString()),
            "text" to (body["text"] ?: JsonNull),
            "source" to JsonPrimitive(body.str("source")?.takeIf { it.isNotBlank() } ?: "ecrit"),
            "created_at" to JsonPrimitive(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))),
        ))
    }

    // ---------------------------------------------------------------- expense categories

    fun categoryNames() = JsonArray(categories.map { JsonPrimitive(it.first) })

    /** The category with the most keywords found in supplier + text (seed order breaks ties). */
    fun categorize(body: JsonObject): JsonObject {
        val text = fold("${body.str("supplier").orEmpty()} ${body.str("text").orEmpty()}")
        val best = categories.map { (name, kws) -> name to kws.count { it.isNotBlank() && text.contains(it) } }
            .filter { it.second > 0 }.maxByOrNull { it.second }
        return buildJsonObject {
            put("category", best?.first ?: "")
            put("confidence", best?.let { r2(min(0.95, 0.5 + 0.15 * it.second)) } ?: 0.0)
        }
    }

    // ---------------------------------------------------------------- places, map, distances

    private fun places(): List<Place> = buildList {
        add(Place("bureau", org.int("id") ?: 0, "${org.str("name")} (bureau)", office.str("address").orEmpty(),
            office.str("postal_code").orEmpty(), office.str("city").orEmpty(), office.dbl("lat"), office.dbl("lon")))
        for ((t, type) in listOf("biens" to "bien", "proprietaires" to "proprietaire", "prospects" to "prospect"))
            for (r in table(t).values) add(Place(type, r.int("id")!!, nameOf(t, r), r.str("address").orEmpty(),
                r.str("postal_code").orEmpty(), r.str("city").orEmpty(), r.dbl("lat"), r.dbl("lon")))
    }

    /** The place with coordinates whose street address appears, as whole words, in [query]; the most specific wins. */
    private fun locate(query: String?): Place? {
        val q = " ${fold(query.orEmpty())} "
        return places().filter { it.lat != null && it.lon != null && it.street.isNotBlank() && q.contains(" ${fold(it.street)} ") }
            .maxByOrNull { (if (q.contains(" ${fold(it.full)} ")) 1000 else 0) + it.street.length }
    }

    private fun km(a: Double, b: Double, c: Double, d: Double): Double {
        val h = sin(Math.toRadians(c - a) / 2).pow(2) +
            cos(Math.toRadians(a)) * cos(Math.toRadians(c)) * sin(Math.toRadians(d - b) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    fun mapPoints(): JsonArray {
        val groups = LinkedHashMap<Pair<Double, Double>, MutableList<Place>>()
        places().filter { it.type != "bureau" && it.lat != null && it.lon != null }
            .forEach { groups.getOrPut(it.lat!! to it.lon!!) { mutableListOf() }.add(it) }
        return JsonArray(groups.map { (ll, ps) ->
            buildJsonObject {
                put("lat", ll.first); put("lon", ll.second)
                put("kind", ps.map { it.type }.distinct().singleOrNull() ?: "mixte")
                put("address", ps.first().display)
                putJsonArray("items") {
                    for (p in ps) addJsonObject {
                        val r = get(if (p.type == "bien") "biens" else if (p.type == "prospect") "prospects" else "proprietaires", p.id)
                        val o = if (p.type == "bien") r.int("owner_id")?.let { table("proprietaires")[it] } else null
                        put("type", p.type); put("id", p.id); put("name", p.label)
                        put("owner", o?.let { personName(it) } ?: "")
                        put("phone", (o ?: r).str("phone").orEmpty()); put("email", (o ?: r).str("email").orEmpty())
                    }
                }
            }
        })
    }

    fun suggestions(q: String): JsonObject {
        val fq = fold(q)
        val hits = places().filter { it.street.isNotBlank() && (fold(it.label).contains(fq) || fold(it.full).contains(fq)) }
            .distinctBy { it.label to it.full }.take(10)
        return buildJsonObject {
            putJsonArray("suggestions") {
                for (p in hits) addJsonObject { put("label", p.label); put("address", p.street); put("postal_code", p.postal); put("city", p.city) }
            }
        }
    }

    fun distance(body: JsonObject): JsonObject {
        val a = locate(body.str("from_address")); val b = locate(body.str("to_address"))
        return buildJsonObject {
            if (a == null || b == null) { put("km", JsonNull); put("source", "manual") }
            else { put("km", r1(km(a.lat!!, a.lon!!, b.lat!!, b.lon!!))); put("source", "calcul") }
        }
    }

    // ---------------------------------------------------------------- itineraries

    private fun point(label: String, address: String, lat: Double?, lon: Double?, stop: JsonObject?): Pt =
        if (lat != null && lon != null) Pt(label, address, lat, lon, stop)
        else locate(address).let { Pt(label, address, it?.lat, it?.lon, stop) }

    /** start -> stops... (-> start), as legs. */
    private fun legs(body: JsonObject): List<Pair<Pt, Pt>> {
        val startAddr = body.str("start_address")?.takeIf { it.isNotBlank() }
            ?: listOf(office.str("address"), office.str("postal_code"), office.str("city")).joinToString(" ")
        val start = point(startAddr, startAddr, null, null, null)
        val stops = (body["stops"] as? JsonArray)?.map { it.jsonObject }.orEmpty()
        val pts = listOf(start) + stops.map { s ->
            val addr = s.str("address").orEmpty()
            point(s.str("name")?.takeIf { it.isNotBlank() } ?: addr, addr, s.dbl("lat"), s.dbl("lon"), s)
        } + (if (stops.isNotEmpty() && body.str("return_to_start") == "true") listOf(start) else emptyList())
        return pts.zipWithNext()
    }

    private fun legKm(a: Pt, b: Pt) =
        if (a.lat != null && a.lon != null && b.lat != null && b.lon != null) r1(km(a.lat, a.lon, b.lat, b.lon)) else null

    fun preview(body: JsonObject): JsonObject {
        val legs = legs(body)
        val pts = legs.map { it.first } + legs.map { it.second }.takeLast(1)
        return buildJsonObject {
            putJsonArray("legs") { for ((a, b) in legs) addJsonObject { put("from", a.label); put("to", b.label); put("km", legKm(a, b)) } }
            put("total_km", r1(legs.sumOf { legKm(it.first, it.second) ?: 0.0 }))
            putJsonArray("geometry") { for (p in pts) if (p.lat != null && p.lon != null) addJsonArray { add(p.lat); add(p.lon) } }
        }
    }

    /** One trip per leg; the targets and motif of a leg are those of the stop it leads to. */
    fun createItinerary(body: JsonObject): JsonObject {
        val legs = legs(body)
        if (legs.isEmpty()) return buildJsonObject { put("created", 0); put("error", "Aucune etape : ajoute au moins une destination.") }
        for ((a, b) in legs) create("deplacements", buildJsonObject {
            put("date", body.str("date")?.takeIf { it.isNotBlank() } ?: LocalDate.now().toString()); put("time", JsonNull)
            put("from_address", a.address); put("to_address", b.address)
            put("from_property_id", a.stop?.int("property_id")); put("to_property_id", b.stop?.int("property_id"))
            put("owner_id", b.stop?.int("owner_id")); put("prospect_id", b.stop?.int("prospect_id"))
            put("motif", b.stop?.str("motif")?.takeIf { it.isNotBlank() } ?: body.str("motif")); put("comment", JsonNull)
            put("round_trip", 0); put("distance_km", legKm(a, b)); put("distance_source", "itineraire")
            put("vehicle_id", body.int("vehicle_id"))
        })
        return buildJsonObject { put("created", legs.size) }
    }

    // ---------------------------------------------------------------- dashboard

    /** Per month: commissions, extras, other revenue, expenses (receipts' amount_ttc, refused ones left out). */
    private fun monthly(): Map<YearMonth, DoubleArray> {
        val m = HashMap<YearMonth, DoubleArray>()
        for ((ym, type, amount) in revenues)
            m.getOrPut(ym) { DoubleArray(4) }[when (type) { "commission" -> 0; "extra" -> 1; else -> 2 }] += amount
        for (r in table("frais").values) {
            if (r.str("status") == "refuse") continue
            val ym = r.str("date")?.take(7)?.let { runCatching { YearMonth.parse(it) }.getOrNull() } ?: continue
            m.getOrPut(ym) { DoubleArray(4) }[3] += r.dbl("amount_ttc") ?: 0.0
        }
        return m
    }

    fun kpis(): JsonObject {
        val now = YearMonth.now(); val m = monthly()
        val month = { ym: YearMonth -> ym == now }
        val year = { ym: YearMonth -> ym.year == now.year && ym <= now }
        val last12 = { ym: YearMonth -> ym <= now && ym > now.minusMonths(12) }
        fun sum(i: Int, f: (YearMonth) -> Boolean) = m.filterKeys(f).values.sumOf { it[i] }
        fun ca(f: (YearMonth) -> Boolean) = sum(0, f) + sum(1, f) + sum(2, f)
        val nbBiens = table("biens").values.count { it.str("status") == "actif" }
        val nbOwners = table("proprietaires").size
        val caYear = ca(year); val benYear = caYear - sum(3, year)
        fun perMonth(x: Double, n: Int) = if (n == 0) 0.0 else r2(x / now.monthValue / n)
        return buildJsonObject {
            put("mois_label", monthLabel(now))
            put("ca_mois", r2(ca(month))); put("ca_annee_civile", r2(caYear)); put("ca_12_mois", r2(ca(last12)))
            put("ca_commissions", r2(sum(0, year))); put("ca_commissions_mois", r2(sum(0, month)))
            put("ca_extras", r2(sum(1, year))); put("ca_extras_mois", r2(sum(1, month)))
            put("ca_autre", r2(sum(2, year))); put("ca_autre_mois", r2(sum(2, month)))
            put("depenses_mois", r2(sum(3, month))); put("depenses_annee_civile", r2(sum(3, year))); put("depenses_12_mois", r2(sum(3, last12)))
            put("benefice_mois", r2(ca(month) - sum(3, month))); put("benefice_annee_civile", r2(benYear))
            put("benefice_12_mois", r2(ca(last12) - sum(3, last12)))
            put("nb_biens", nbBiens); put("nb_proprietaires", nbOwners)
            put("ca_moyen_lot", perMonth(caYear, nbBiens)); put("ca_moyen_proprio", perMonth(caYear, nbOwners))
            put("benefice_moyen_lot", perMonth(benYear, nbBiens)); put("benefice_moyen_proprio", perMonth(benYear, nbOwners))
        }
    }

    fun annualTable(): JsonArray {
        val now = YearMonth.now(); val m = monthly(); val total = DoubleArray(4)
        fun row(p: String, v: DoubleArray) = buildJsonObject {
            put("Periode", p); put("Commissions", r2(v[0])); put("Extras", r2(v[1])); put("Autre", r2(v[2]))
            put("Depenses", r2(v[3])); put("Benefice", r2(v[0] + v[1] + v[2] - v[3]))
        }
        val rows = (1..now.monthValue).map { mo ->
            val ym = YearMonth.of(now.year, mo); val v = m[ym] ?: DoubleArray(4)
            for (i in 0..3) total[i] += v[i]
            row(monthLabel(ym), v)
        }
        return JsonArray(rows + row("Total", total))
    }
}
