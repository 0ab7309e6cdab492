package com.dornetec.mobile.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.tasks.await

/** Prise de photo (caméra système via un URI fichier) + OCR ML Kit. */
object ImageUtils {

    /** Crée un URI fichier où la caméra doit écrire la photo. */
    fun newCameraUri(context: Context): Uri {
        // mkdirs keeps the images subfolder present. The FileProvider paths have to expose this
        // cache folder.
        val dir = File(context.cacheDir, "images").apply { mkdirs() }
        // A timestamped name gives each capture its own file.
        val file = File(dir, "scan_${System.currentTimeMillis()}.jpg")
        // The authority must match the provider declared as packageName plus ".fileprovider",
        // otherwise getUriForFile throws.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    /** Lit le texte d'une image (OCR). */
    suspend fun ocr(context: Context, uri: Uri): String {
        val image = InputImage.fromFilePath(context, uri)
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        // Suspends until ML Kit finishes. A recognition failure reaches the caller as an
        // exception; the recognizer is closed either way.
        val text = client.use { it.process(image).await() }
        return text.text
    }

    /** Réduit l'image (longueur max) et la compresse en JPEG, rendu en base64. */
    fun toBase64(context: Context, uri: Uri, maxDim: Int = 1600, quality: Int = 70): String {
        // A null stream or an image that fails to decode returns an empty string.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return ""
        val scaled = downscale(bitmap, maxDim)
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // NO_WRAP keeps the output on a single line, with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    private fun downscale(bmp: Bitmap, maxDim: Int): Bitmap {
        val w = bmp.width
        val h = bmp.height
        val largest = maxOf(w, h)
        if (largest <= maxDim) return bmp
        // Keeps the aspect ratio: 4000x3000 with maxDim 1600 gives 1600x1200.
        val ratio = maxDim.toFloat() / largest
        return Bitmap.createScaledBitmap(bmp, (w * ratio).toInt(), (h * ratio).toInt(), true)
    }
}
