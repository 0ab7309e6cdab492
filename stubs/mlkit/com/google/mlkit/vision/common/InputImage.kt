// Stand-in for ML Kit's InputImage (ML Kit cannot run on a JVM): holds the bytes of the image
// that the app's ImageUtils.ocr hands to the text recognizer of this folder.
package com.google.mlkit.vision.common

import android.content.Context
import android.net.Uri

class InputImage private constructor(internal val bytes: ByteArray) {
    companion object {
        @JvmStatic
        fun fromFilePath(context: Context, uri: Uri): InputImage =
            InputImage(context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw java.io.IOException("Image introuvable : $uri"))
    }
}
