/*
 * Caches JSON strings as one file per key in an offline_cache folder under the app's files
 * directory. Read and write failures are swallowed, and the shared Json instance tolerates unknown
 * keys.
 */
package com.dornetec.mobile.data

import android.content.Context
import java.io.File
import kotlinx.serialization.json.Json

class OfflineStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "offline_cache").apply { mkdirs() }

    private fun file(key: String) = File(dir, "$key.json")

    fun save(key: String, json: String) {
        // Recreates the folder first in case it was removed after construction; a failed write is
        // silently dropped.
        runCatching { dir.mkdirs(); file(key).writeText(json) }
    }

    fun load(key: String): String? {
        val f = file(key)
        // Both a missing and an unreadable file yield null.
        return if (f.exists()) runCatching { f.readText() }.getOrNull() else null
    }

    // Momento del último guardado de la clave (lastModified del archivo), o null si no existe.
    fun savedAt(key: String): Long? = file(key).takeIf { it.exists() }?.lastModified()

    companion object {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true }
    }
}
