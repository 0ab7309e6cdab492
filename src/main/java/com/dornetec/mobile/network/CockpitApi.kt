/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, with paths relative to the
 * Retrofit instance's base URL. List and read calls return typed models, while most writes for
 * properties, owners, expenses and trips send and return raw JsonObject, so callers build request
 * bodies and read responses themselves. The converter configured on Retrofit must therefore
 * produce both the model classes and JsonObject.
 */
package com.dornetec.mobile.network

import kotlinx.serialization.json.JsonObject
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit throws HttpException on a non-2xx response to these suspend functions, so callers must
 * catch it rather than test for null.
 */
interface CockpitApi {
    @GET("me") suspend fun me(): MeResponse
    @GET("dashboard/kpis") suspend fun kpis(): Kpis
    @GET("carte/points") suspend fun mapPoints(): List<MapPin>
    @GET("dashboard/tableau-annuel") suspend fun annualTable(): List<AnnualRow>
    @GET("biens") suspend fun biens(): List<Property>
    /**
     * Unlike biens(), this returns an untyped JsonObject, so the caller picks fields out by key.
     */
    @GET("biens/{id}") suspend fun bienRaw(@Path("id") id: Int): JsonObject
    /**
     * The period parameter is non-null, so the query string always carries period, even when its
     * value is empty.
     */
    @GET("biens/{id}/notes") suspend fun notes(@Path("id") id: Int, @Query("period") period: String): List<Note>
    @GET("proprietaires") suspend fun owners(): List<Owner>
    @GET("frais/categories") suspend fun expenseCategories(): List<String>
    @GET("frais") suspend fun receipts(): List<Receipt>
    @GET("deplacements") suspend fun trips(): List<Trip>
    @GET("vehicules") suspend fun vehicles(): List<Vehicle>
    /**
     * Retrofit URL-encodes q, so an address like "12 rue X" is sent as a single query value.
     */
    @GET("deplacements/adresses") suspend fun addressSuggestions(@Query("q") q: String): AddressSuggestions

    @PUT("biens/{id}") suspend fun updateBien(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    @POST("biens") suspend fun createBien(@Body body: JsonObject): JsonObject
    @POST("biens/{id}/notes") suspend fun createNote(@Path("id") id: Int, @Body body: JsonObject): Note
    @PUT("notes/{id}") suspend fun updateNote(@Path("id") id: Int, @Body body: JsonObject): Note
    @DELETE("notes/{id}") suspend fun deleteNote(@Path("id") id: Int)
    @DELETE("biens/{id}") suspend fun deleteBien(@Path("id") id: Int)
    @POST("proprietaires") suspend fun createOwner(@Body body: JsonObject): JsonObject
    @PUT("proprietaires/{id}") suspend fun updateOwner(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    @DELETE("proprietaires/{id}") suspend fun deleteOwner(@Path("id") id: Int)

    @GET("crm/prospects") suspend fun prospects(): List<Prospect>
    @POST("crm/prospects") suspend fun createProspect(@Body body: JsonObject): Prospect
    @PUT("crm/prospects/{id}") suspend fun updateProspect(@Path("id") id: Int, @Body body: JsonObject): Prospect
    /**
     * Only the pipeline stage changes here, while updateProspect replaces the whole record with a
     * PUT.
     */
    @PATCH("crm/prospects/{id}/etape") suspend fun setProspectStage(@Path("id") id: Int, @Body body: JsonObject): Prospect
    /**
     * No request body is sent, and the server's reply is decoded into ConvertResult.
     */
    @POST("crm/prospects/{id}/convertir") suspend fun convertProspect(@Path("id") id: Int): ConvertResult
    @DELETE("crm/prospects/{id}") suspend fun deleteProspect(@Path("id") id: Int)

    // Frais
    @POST("frais") suspend fun createReceipt(@Body body: JsonObject): JsonObject
    @PUT("frais/{id}") suspend fun updateReceipt(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    @DELETE("frais/{id}") suspend fun deleteReceipt(@Path("id") id: Int)
    @PATCH("frais/{id}/statut") suspend fun setReceiptStatus(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    @PATCH("frais/{id}/categorie") suspend fun setReceiptCategory(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    /**
     * The supporting document goes out inside a JSON body, not a multipart upload, so the file
     * content must be encoded into the JsonObject.
     */
    @POST("frais/{id}/justificatif") suspend fun uploadJustificatif(@Path("id") id: Int, @Body body: JsonObject): JsonObject

    // Déplacements & Itinéraires
    @POST("deplacements") suspend fun createTrip(@Body body: JsonObject): JsonObject
    @PUT("deplacements/{id}") suspend fun updateTrip(@Path("id") id: Int, @Body body: JsonObject): JsonObject
    @DELETE("deplacements/{id}") suspend fun deleteTrip(@Path("id") id: Int)
    @POST("deplacements/distance") suspend fun distance(@Body body: JsonObject): DistanceResult
    /**
     * The preview returns ItineraryPreview, and itineraireCreate with a similar body is what gets
     * back a CreatedResult.
     */
    @POST("carte/itineraire/preview") suspend fun itinerairePreview(@Body body: JsonObject): ItineraryPreview
    @POST("carte/itineraire") suspend fun itineraireCreate(@Body body: JsonObject): CreatedResult

    // Catégorisation automatique
    @POST("frais/categoriser") suspend fun categorize(@Body body: JsonObject): CategorySuggestion
}
