package com.dornetec.mobile.data

import android.content.Context

import com.dornetec.mobile.network.AddressSuggestion
import com.dornetec.mobile.network.ApiProvider
import com.dornetec.mobile.network.CockpitApi
import com.dornetec.mobile.network.ConvertResult
import com.dornetec.mobile.network.CreatedResult
import com.dornetec.mobile.network.ItineraryPreview
import com.dornetec.mobile.network.MapPin
import com.dornetec.mobile.network.Note
import com.dornetec.mobile.network.Owner
import com.dornetec.mobile.network.Property
import com.dornetec.mobile.network.Prospect
import com.dornetec.mobile.network.Transport
import com.dornetec.mobile.network.Vehicle

import java.io.IOException

import kotlinx.coroutines.flow.first
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import retrofit2.HttpException

/**
 * Écritures offline-first (contacts, propriétaires, lieux, déplacements, frais, analyse,
 * notes). Mutations → envoi direct si réseau, sinon [Outbox] (rejoué plus tard).
 */
class WriteRepository(context: Context) {
    /**
     * The application context is kept instead of the caller's, so an Activity is not held by this
     * repository.
     */
    private val settings = SettingsStore(context.applicationContext)
    private val offline = OfflineStore(context.applicationContext)

    /**
     * Settings are read on every call, so changes apply to the next request.
     */
    private suspend fun api(): CockpitApi = ApiProvider.api(settings.settings.first())

    // ---- helpers lecture (offline-first : réseau si dispo, sinon dernière copie) ----
    private suspend fun <T> cachedRead(key: String, ser: KSerializer<List<T>>, online: suspend () -> List<T>): List<T> {
        // Any exception from the online read falls back to the last saved copy, HTTP errors
        // included. The cache is only overwritten after a successful read. A missing or unreadable
        // copy gives an empty list.
        try {
            val live = online()
            offline.save(key, OfflineStore.json.encodeToString(ser, live))
            return live
        } catch (e: Exception) { /* réseau KO → cache */ }
        return offline.load(key)?.let { runCatching { OfflineStore.json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()
    }

    /**
     * Exécute une écriture. En direct si possible, sinon mise en [Outbox] (rejouée plus tard) ;
     * [onLive] est appelé dans les deux cas. Renvoie true si l'écriture est partie en direct.
     */
    private suspend fun sendOrQueue(
        method: String, path: String, json: JsonObject?, label: String,
        onLive: () -> Unit, kind: String = "simple", photo: String? = null,
    ): Result<Boolean> {
        val set = settings.settings.first()
        val op = OutboxOp(
            id = System.nanoTime(), kind = kind, method = method, path = path,
            body = json?.toString(), photoBase64 = photo, label = label, createdAt = System.currentTimeMillis(),
        )
        return try {
            Transport.send(set, op)      // lève HttpFailure(code) si l'API refuse
            onLive(); Result.success(true)
        } catch (e: Transport.HttpFailure) {
            Result.failure(Exception(if (e.code == 401) "Session expiree : reconnecte-toi." else "Erreur HTTP ${e.code}."))
        } catch (e: IOException) {
            // The queued op is the one built above, so its id and createdAt are those of the first
            // attempt. onLive still runs, so the screens refresh from the queue. false tells the
            // caller the write has not left the device yet; a queue that cannot be stored fails.
            Outbox.enqueue(op).onFailure { return Result.failure(it) }   // réseau perdu → mis en file, rejoué plus tard
            onLive(); Result.success(false)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: e.javaClass.simpleName))
        }
    }

    // =====================================================================
    // Contacts
    // =====================================================================

    private fun str(v: String): JsonElement =
        if (v.isBlank()) JsonNull else JsonPrimitive(v.trim())

    /** Création d'un prospect : ne transmet que les champs renseignés. */
    private fun prospectCreate(f: ProspectForm): JsonObject = buildJsonObject {
        // Blank fields are left out, so an empty form gives {}. The update body instead sends null
        // for them.
        f.civilite.trim().takeIf { it.isNotBlank() }?.let { put("civilite", it) }
        f.firstName.trim().takeIf { it.isNotBlank() }?.let { put("first_name", it) }
        f.lastName.trim().takeIf { it.isNotBlank() }?.let { put("last_name", it) }
        f.email.trim().takeIf { it.isNotBlank() }?.let { put("email", it) }
        f.phone.trim().takeIf { it.isNotBlank() }?.let { put("phone", it) }
        f.company.trim().takeIf { it.isNotBlank() }?.let { put("company", it) }
        f.siret.trim().takeIf { it.isNotBlank() }?.let { put("siret", it) }
        f.tva.trim().takeIf { it.isNotBlank() }?.let { put("tva", it) }
        f.address.trim().takeIf { it.isNotBlank() }?.let { put("address", it) }
        f.postalCode.trim().takeIf { it.isNotBlank() }?.let { put("postal_code", it) }
        f.city.trim().takeIf { it.isNotBlank() }?.let { put("city", it) }
        f.stage.trim().takeIf { it.isNotBlank() }?.let { put("stage", it) }
        f.source.trim().takeIf { it.isNotBlank() }?.let { put("source", it) }
        f.nextAction.trim().takeIf { it.isNotBlank() }?.let { put("next_action", it) }
        f.notes.trim().takeIf { it.isNotBlank() }?.let { put("notes", it) }
    }

    // Mise à jour : on envoie tout (vide → null = on efface).
    private fun prospectUpdate(f: ProspectForm): JsonObject = buildJsonObject {
        put("civilite", str(f.civilite)); put("first_name", str(f.firstName)); put("last_name", str(f.lastName))
        put("email", str(f.email)); put("phone", str(f.phone))
        put("company", str(f.company)); put("siret", str(f.siret)); put("tva", str(f.tva))
        put("address", str(f.address)); put("postal_code", str(f.postalCode)); put("city", str(f.city))
        put("stage", str(f.stage))
        put("source", str(f.source)); put("next_action", str(f.nextAction))
        put("notes", str(f.notes))
    }

    // Les contacts ne sont jamais bloqués : pas de réseau → mis en file.
    suspend fun createProspect(f: ProspectForm) =
        sendOrQueue("POST", "crm/prospects", prospectCreate(f), "Nouveau prospect", { RefreshBus.bumpProspects() }).map { }

    suspend fun updateProspect(id: Int, f: ProspectForm) =
        sendOrQueue("PUT", "crm/prospects/$id", prospectUpdate(f), "Modif prospect", { RefreshBus.bumpProspects() }).map { }

    suspend fun deleteProspect(id: Int) =
        sendOrQueue("DELETE", "crm/prospects/$id", null, "Suppr prospect", { RefreshBus.bumpProspects() }).map { }

    suspend fun setProspectStage(id: Int, stage: String) =
        sendOrQueue(
            "PATCH", "crm/prospects/$id/etape",
            buildJsonObject { put("stage", JsonPrimitive(stage)) }, "Etape prospect", { RefreshBus.bumpProspects() },
        ).map { }

    /**
     * Convertir signé → appel direct si on a le réseau, sinon mis en file avec un id temporaire.
     */
    suspend fun convertProspect(id: Int): Result<ConvertResult> = try {
        val created = api().convertProspect(id)
        RefreshBus.bumpProspects(); RefreshBus.bumpOwners()
        Result.success(created)
    } catch (e: HttpException) {
        Result.failure(Exception(if (e.code() == 401) "Session expiree : reconnecte-toi." else "Erreur HTTP ${e.code()}."))
    } catch (e: IOException) {
        // Convert uses the Retrofit API directly, so errors arrive as HttpException instead of
        // Transport.HttpFailure. Offline, the queued op carries the temporary id as tempId, and
        // the same id is returned as the created owner's id.
        val temp = Outbox.nextTempId()
        Outbox.enqueue(OutboxOp(System.nanoTime(), "simple", "POST", "crm/prospects/$id/convertir", null,
            null, "Conversion prospect", System.currentTimeMillis(), tempId = temp)).map {
            RefreshBus.bumpProspects(); RefreshBus.bumpOwners()
            ConvertResult(temp, created = true)
        }
    } catch (e: Exception) {
        Result.failure(Exception(e.message ?: e.javaClass.simpleName))
    }

    // =====================================================================
    // Propriétaires  (hors-ligne : créé en file avec un id temporaire)
    // =====================================================================

    private fun ownerBody(f: OwnerForm, forCreate: Boolean): JsonObject = buildJsonObject {
        // On creation the names are always sent as strings, possibly "", never null. On update a
        // blank name becomes null.
        put("first_name", if (forCreate) JsonPrimitive(f.firstName.trim()) else str(f.firstName))
        put("last_name", if (forCreate) JsonPrimitive(f.lastName.trim()) else str(f.lastName))
        put("civilite", str(f.civilite))
        put("email", str(f.email)); put("phone", str(f.phone))
        put("company", str(f.company)); put("siret", str(f.siret)); put("tva", str(f.tva))
        put("address", str(f.address)); put("postal_code", str(f.postalCode)); put("city", str(f.city))
        put("notes", str(f.notes))
        put("contact2_first_name", str(f.contact2FirstName)); put("contact2_last_name", str(f.contact2LastName))
        put("contact2_phone", str(f.contact2Phone)); put("contact2_email", str(f.contact2Email))
    }

    /**
     * This does not go through sendOrQueue, because the live response body is needed to read the
     * new id. If extractId finds nothing, the temporary id is returned even though the owner was
     * created live.
     */
    suspend fun createOwner(f: OwnerForm): Result<Int> {
        val set = settings.settings.first()
        val temp = Outbox.nextTempId()
        val op = OutboxOp(System.nanoTime(), "simple", "POST", "proprietaires",
            ownerBody(f, true).toString(), null, "Nouveau proprietaire", System.currentTimeMillis(), tempId = temp)
        return try {
            val body = Transport.send(set, op)
            RefreshBus.bumpOwners()
            Result.success(Transport.extractId(body) ?: temp)
        } catch (e: Transport.HttpFailure) {
            Result.failure(Exception(if (e.code == 401) "Session expiree : reconnecte-toi." else "Erreur HTTP ${e.code}."))
        } catch (e: IOException) {
            Outbox.enqueue(op).map { RefreshBus.bumpOwners(); temp }   // hors-ligne → id temporaire
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: e.javaClass.simpleName))
        }
    }

    suspend fun updateOwner(id: Int, f: OwnerForm) =
        sendOrQueue("PUT", "proprietaires/$id", ownerBody(f, false), "Modif proprietaire", { RefreshBus.bumpOwners() }).map { }

    suspend fun deleteOwner(id: Int) =
        sendOrQueue("DELETE", "proprietaires/$id", null, "Suppr proprietaire", { RefreshBus.bumpOwners(); RefreshBus.bumpBiens() }).map { }

    // =====================================================================
    // Lieux (biens)
    // =====================================================================

    // Création d'un bien : le propriétaire est obligatoire.
    suspend fun createBien(f: BienForm): Result<Unit> {
        // This check runs before anything is built or sent. Without an owner, nothing is queued.
        val ownerId = f.ownerId ?: return Result.failure(IllegalArgumentException("Proprietaire obligatoire."))
        val fields = buildJsonObject {
            put("name", f.name.trim())
            f.city.trim().takeIf { it.isNotBlank() }?.let { put("city", it) }
            f.address.trim().takeIf { it.isNotBlank() }?.let { put("address", it) }
            f.postalCode.trim().takeIf { it.isNotBlank() }?.let { put("postal_code", it) }
            f.propertyType.trim().takeIf { it.isNotBlank() }?.let { put("property_type", it) }
            // A capacity that is not a whole number is silently left out. For the rate, a comma is
            // read as a decimal point: "12,5" becomes 12.5.
            f.capacity.trim().toIntOrNull()?.let { put("capacity", it) }
            f.commissionRate.trim().replace(',', '.').toDoubleOrNull()?.let { put("commission_rate", it) }
            f.status.trim().takeIf { it.isNotBlank() }?.let { put("status", it) }
            f.notes.trim().takeIf { it.isNotBlank() }?.let { put("notes", it) }
        }
        // A negative owner id is treated as an owner still waiting in the queue. The bien is then
        // always queued, even when the network is up, and owner_id travels in the op refs
        // instead of the body.
        if (ownerId < 0) {
            // Propriétaire encore en file (id temporaire) : le bien est mis en file avec son owner_id en option.
            Outbox.enqueue(OutboxOp(System.nanoTime(), "simple", "POST", "biens",
                fields.toString(), null, "Nouveau bien", System.currentTimeMillis(),
                refs = mapOf("owner_id" to ownerId))).onFailure { return Result.failure(it) }
            RefreshBus.bumpBiens(); RefreshBus.bumpOwners(); return Result.success(Unit)
        }
        // owner_id is placed first and then the optional fields are copied in. Blank fields stay
        // absent.
        val body = buildJsonObject { put("owner_id", ownerId); fields.forEach { (k, v) -> put(k, v) } }
        return sendOrQueue("POST", "biens", body, "Nouveau bien", { RefreshBus.bumpBiens(); RefreshBus.bumpOwners() }).map { }
    }

    // Champs modifiables d'un bien (vide → null).
    private fun bienEditFields(f: BienForm): JsonObject = buildJsonObject {
        // A null owner leaves owner_id out, so this edit can never clear it. An unparsable
        // capacity or rate, however, is sent as null and clears the stored value.
        f.ownerId?.let { put("owner_id", it) }
        put("name", f.name.trim()); put("city", str(f.city)); put("address", str(f.address))
        put("postal_code", str(f.postalCode)); put("property_type", str(f.propertyType))
        put("capacity", f.capacity.trim().toIntOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("commission_rate", f.commissionRate.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("status", str(f.status)); put("notes", str(f.notes))
    }

    suspend fun updateBien(id: Int, f: BienForm): Result<Unit> {
        return try {
            val api = api()
            // The whole current record is read and the form fields are laid over it, so keys the
            // server returns but the form lacks are sent back unchanged. A key present in both
            // takes the form value, because a later put replaces an earlier one.
            val current = api.bienRaw(id)                       // champs complets actuels
            val merged = buildJsonObject {
                current.forEach { (k, v) -> put(k, v) }; bienEditFields(f).forEach { (k, v) -> put(k, v) }
            }
            api.updateBien(id, merged)
            RefreshBus.bumpBiens(); RefreshBus.bumpOwners(); Result.success(Unit)
        } catch (e: HttpException) {
            Result.failure(Exception(if (e.code() == 401) "Session expiree : reconnecte-toi." else "Erreur HTTP ${e.code()}."))
        } catch (e: IOException) {
            // Offline, only the edited fields are queued, under kind "bien_edit", without the
            // merge done in the live path. If the read succeeds and the PUT then hits an
            // IOException, the edit is queued the same way.
            Outbox.enqueue(OutboxOp(System.nanoTime(), "bien_edit", "PUT", "biens/$id",
                bienEditFields(f).toString(), null, "Modif bien", System.currentTimeMillis())).onFailure { return Result.failure(it) }
            RefreshBus.bumpBiens(); RefreshBus.bumpOwners(); Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(Exception(e.message ?: e.javaClass.simpleName))
        }
    }

    suspend fun deleteBien(id: Int) =
        sendOrQueue("DELETE", "biens/$id", null, "Suppr bien", { RefreshBus.bumpBiens(); RefreshBus.bumpOwners() }).map { }

    // =====================================================================
    // Déplacements
    // =====================================================================

    private fun tripBody(f: TripForm): JsonObject = buildJsonObject {
        put("date", f.date.trim())
        put("from_address", str(f.fromAddress)); put("to_address", str(f.toAddress))
        // Seule la cible du type de déplacement choisi est renseignée ; les autres passent à null.
        put("to_property_id", if (f.tripType == "Bien") f.toPropertyId?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
        put("owner_id", if (f.tripType == "Proprietaire") f.ownerId?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
        put("prospect_id", if (f.tripType == "Prospect") f.prospectId?.let { JsonPrimitive(it) } ?: JsonNull else JsonNull)
        put("motif", str(f.motif)); put("comment", str(f.comment))
        // 0/1, as Trip reads it back (a queued trip is shown from its body).
        put("round_trip", JsonPrimitive(if (f.roundTrip) 1 else 0))
        put("distance_km", f.distanceKm.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        // Every trip saved from here is marked "mobile", and round_trip is always sent.
        put("distance_source", JsonPrimitive("mobile"))
        put("vehicle_id", f.vehicleId?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    suspend fun createTrip(f: TripForm) =
        sendOrQueue("POST", "deplacements", tripBody(f), "Nouveau deplacement", { RefreshBus.bumpTrips() }).map { }

    suspend fun updateTrip(id: Int, f: TripForm) =
        sendOrQueue("PUT", "deplacements/$id", tripBody(f), "Modif deplacement", { RefreshBus.bumpTrips() }).map { }

    suspend fun deleteTrip(id: Int) =
        // On rafraîchit aussi les frais.
        sendOrQueue("DELETE", "deplacements/$id", null, "Suppr deplacement", { RefreshBus.bumpTrips(); RefreshBus.bumpReceipts() }).map { }

    // =====================================================================
    // Frais
    // =====================================================================

    private fun receiptBody(f: ReceiptForm): JsonObject = buildJsonObject {
        put("date", f.date.trim())
        put("supplier", str(f.supplier)); put("category", str(f.category))
        // Amounts accept a comma as the decimal point ("19,99" becomes 19.99). Unparsable text
        // becomes null. The TTC, HT and TVA amounts are not checked against each other.
        put("amount_ttc", f.amountTtc.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("amount_ht", f.amountHt.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("amount_tva", f.amountTva.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("vat_rate", f.vatRate.trim().replace(',', '.').toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonNull)
        put("status", str(f.status)); put("notes", str(f.notes))
        put("trip_id", f.tripId?.let { JsonPrimitive(it) } ?: JsonNull)
    }

    /**
     * Enregistre un frais (création ou modification). Transmission directe si possible ; sinon
     * mis en [Outbox].
     */
    suspend fun saveReceipt(existingId: Int?, f: ReceiptForm, photoBase64: String?): Result<Unit> {
        if (existingId != null) {
            // Modification : champs en direct ou en file. La photo éventuelle n'est envoyée que si
            // la modification est partie en direct.
            val r = sendOrQueue("PUT", "frais/$existingId", receiptBody(f), "Modif frais", { RefreshBus.bumpReceipts() })
            // The photo is posted only when the edit went out live (true). If the edit was queued,
            // the photo is dropped. Whether the photo upload succeeds or fails never changes the
            // returned result.
            if (photoBase64 != null && r.getOrNull() == true) {
                runCatching {           // photo : POST direct ; un échec est ignoré
                    val s = settings.settings.first()
                    Transport.send(s, OutboxOp(System.nanoTime(), "simple", "POST", "frais/$existingId/justificatif",
                        buildJsonObject { put("image_base64", JsonPrimitive(photoBase64)) }.toString(),
                        null, "Photo frais", System.currentTimeMillis()))
                }
            }
            return r.map { }
        }
        // Création : sans photo → op simple. Avec photo → op de type receipt_photo.
        val r = when {
            photoBase64 == null -> sendOrQueue("POST", "frais", receiptBody(f), "Nouveau frais", { RefreshBus.bumpReceipts() })
            else -> sendOrQueue("POST", "frais", receiptBody(f), "Nouveau frais (photo)", { RefreshBus.bumpReceipts() }, "receipt_photo", photoBase64)
        }
        return r.map { }
    }

    suspend fun setReceiptStatus(id: Int, status: String) =
        sendOrQueue("PATCH", "frais/$id/statut", buildJsonObject { put("status", JsonPrimitive(status)) }, "Statut frais", { RefreshBus.bumpReceipts() }).map { }

    suspend fun setReceiptCategory(id: Int, category: String) =
        sendOrQueue("PATCH", "frais/$id/categorie", buildJsonObject { put("category", JsonPrimitive(category)) }, "Categorie frais", { RefreshBus.bumpReceipts() }).map { }

    suspend fun deleteReceipt(id: Int) =
        sendOrQueue("DELETE", "frais/$id", null, "Suppr frais", { RefreshBus.bumpReceipts() }).map { }

    // =====================================================================
    // Analyse (lecture)
    // =====================================================================

    suspend fun distance(from: String, to: String): Double? = runCatching {
        api().distance(buildJsonObject {
            put("from_address", JsonPrimitive(from)); put("to_address", JsonPrimitive(to))
        }).km
    }.getOrNull()            // null en cas d'échec

    /** Suggestions d'adresses pour la saisie. Liste vide en cas d'échec. */
    suspend fun addressSuggestions(q: String): List<AddressSuggestion> =
        runCatching { api().addressSuggestions(q).suggestions }.getOrDefault(emptyList())

    // ---- Lecture avec cache hors-ligne (affichage à froid sans réseau) ----

    suspend fun owners(): List<Owner> = cachedRead("owners", ListSerializer(Owner.serializer())) { api().owners() }.also { Cache.owners = it }

    suspend fun biens(): List<Property> = cachedRead("biens", ListSerializer(Property.serializer())) { api().biens() }.also { Cache.biens = it }

    suspend fun prospects(): List<Prospect> = cachedRead("prospects", ListSerializer(Prospect.serializer())) { api().prospects() }.also { Cache.prospects = it }

    suspend fun vehicles(): List<Vehicle> = cachedRead("vehicles", ListSerializer(Vehicle.serializer())) { api().vehicles() }.also { Cache.vehicles = it }

    /** Catégories de frais. */
    suspend fun categories(): List<String> = cachedRead("categories", ListSerializer(String.serializer())) { api().expenseCategories() }.also { Cache.categories = it }

    /**
     * Unlike the other lists, map points are not pushed into Cache.
     */
    suspend fun mapPoints(): List<MapPin> = cachedRead("map_points", ListSerializer(MapPin.serializer())) { api().mapPoints() }

    /** Aperçu de tournée. Lecture en direct, pas de cache. */
    suspend fun previewItinerary(body: JsonObject): ItineraryPreview = api().itinerairePreview(body)

    /** Crée une tournée. */
    suspend fun createItinerary(body: JsonObject): CreatedResult = api().itineraireCreate(body)

    /** Suggestion de catégorie pour un fournisseur / libellé. Null si vide ou en cas d'échec. */
    suspend fun categorize(supplier: String, text: String): String? = runCatching {
        api().categorize(buildJsonObject {
            put("supplier", JsonPrimitive(supplier)); put("text", JsonPrimitive(text))
        }).category.ifBlank { null }
    }.getOrNull()

    // ---- Notes liées à un LIEU, par période ----

    suspend fun notes(propertyId: Int, period: String): List<Note> =
        cachedRead("notes_${propertyId}_$period", ListSerializer(Note.serializer())) { api().notes(propertyId, period) }

    /** Notes en attente (hors-ligne) de ce lieu et de cette période, au format [Note].
     * [Note.id] négatif = pas encore transmise. */
    fun pendingNotes(propertyId: Int, period: String): List<Note> {
        val path = "biens/$propertyId/notes"
        return Outbox.pending()
            .filter { op -> op.method == "POST" && op.path == path && !op.body.isNullOrBlank() }
            .mapIndexedNotNull { idx, op ->
                runCatching {
                    val o = OfflineStore.json.parseToJsonElement(op.body!!).jsonObject
                    // Queued notes for other periods are skipped. Bodies that cannot be parsed are
                    // dropped silently through runCatching.
                    if (o["period"]?.jsonPrimitive?.contentOrNull != period) return@mapIndexedNotNull null
                    Note(id = -(idx + 1), propertyId = propertyId, period = period,
                        text = o["text"]?.jsonPrimitive?.contentOrNull,
                        source = o["source"]?.jsonPrimitive?.contentOrNull ?: "ecrit")
                }.getOrNull()
            }
    }

    suspend fun addNote(propertyId: Int, period: String, text: String, source: String = "ecrit") =
        sendOrQueue("POST", "biens/$propertyId/notes",
            buildJsonObject { put("period", JsonPrimitive(period)); put("text", JsonPrimitive(text.trim())); put("source", JsonPrimitive(source)) },
            "Nouvelle note", { RefreshBus.bumpNotes() }).map { }

    suspend fun updateNote(id: Int, text: String) =
        sendOrQueue("PUT", "notes/$id", buildJsonObject { put("text", JsonPrimitive(text.trim())) },
            "Modif note", { RefreshBus.bumpNotes() }).map { }

    suspend fun reportNote(id: Int, period: String) =
        sendOrQueue("PUT", "notes/$id", buildJsonObject { put("period", JsonPrimitive(period)) },
            "Report note", { RefreshBus.bumpNotes() }).map { }

    suspend fun deleteNote(id: Int) =
        sendOrQueue("DELETE", "notes/$id", null, "Suppr note", { RefreshBus.bumpNotes() }).map { }
}
