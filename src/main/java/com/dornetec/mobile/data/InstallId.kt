package com.dornetec.mobile.data

import android.content.Context
import java.io.File
import java.util.UUID

/** Identifiant client persistant, propre à cette installation. */
object InstallId {
    @Volatile private var value: String? = null

    /** Charge (ou crée) l'identifiant depuis le stockage privé de l'app et le garde en mémoire. */
    fun init(context: Context): String {
        // Lock-free fast path; the second check inside the lock stops two threads creating
        // different ids.
        value?.let { return it }
        synchronized(this) {
            value?.let { return it }
            val f = File(context.applicationContext.filesDir, "install_id")
            val v = if (f.exists()) f.readText().trim() else ""
            // Content shorter than 16 characters is replaced. A failed write is ignored, so the
            // next launch makes a new id.
            val id = if (v.length >= 16) v else UUID.randomUUID().toString().also { runCatching { f.writeText(it) } }
            value = id
            return id
        }
    }

    /**
     * Before init, the id is made in memory only and never stored.
     */
    fun current(): String = value ?: synchronized(this) { value ?: UUID.randomUUID().toString().also { value = it } }
}
