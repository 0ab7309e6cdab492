package com.dornetec.mobile.network

import com.dornetec.mobile.data.ApiSettings
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.util.concurrent.TimeUnit

object ApiProvider {

    private val json = Json {
        ignoreUnknownKeys = true // unknown fields from the backend are skipped
        coerceInputValues = true // null -> default value
    }

    private var cachedKey: ApiSettings? = null
    private var cachedApi: CockpitApi? = null
    private var cachedClientKey: ApiSettings? = null
    private var cachedClient: OkHttpClient? = null

    /**
     * OkHttp client cached per settings: HTTP timeouts + bearer token + 401 detection. Without
     * [signalExpiry] (a token tried in the settings) a 401 does not end the session and the client
     * is not cached.
     */
    fun client(settings: ApiSettings, signalExpiry: Boolean = true): OkHttpClient {
        // The client is reused only while the settings equal those it was built with; other
        // settings build and cache a new one.
        cachedClient?.let { if (cachedClientKey == settings && signalExpiry) return it }
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // A blank token sends no Authorization header.
                if (settings.token.isNotBlank()) header("Authorization", "Bearer ${settings.token}")
            }.build()
            val response = chain.proceed(request)
            // Only treat 401 as a dead session when a token was actually sent.
            if (signalExpiry && response.code == 401 && settings.token.isNotBlank()) {
                // The 401 response is still returned to the caller after signalling.
                SessionBus.signalExpired()
            }
            response
        }
        return OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
            .also {
                if (signalExpiry) {
                    cachedClient = it
                    cachedClientKey = settings
                }
            }
    }

    fun baseUrl(settings: ApiSettings): String = normalizeBaseUrl(settings.baseUrl)

    fun api(settings: ApiSettings, signalExpiry: Boolean = true): CockpitApi {
        // A rebuild goes through client(), so both caches follow the same settings.
        cachedApi?.let { if (cachedKey == settings && signalExpiry) return it }
        val retrofit = Retrofit.Builder()
            .baseUrl(normalizeBaseUrl(settings.baseUrl))
            .client(client(settings, signalExpiry))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
        return retrofit.create(CockpitApi::class.java).also {
            if (signalExpiry) {
                cachedKey = settings
                cachedApi = it
            }
        }
    }

    // Falls back to the default base URL when blank; Retrofit requires a trailing slash.
    fun normalizeBaseUrl(url: String): String {
        // Surrounding spaces are dropped first, so "  host/api " becomes "host/api/".
        val trimmed = url.trim().ifBlank { "https://api-host.example/api" }
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }
}
