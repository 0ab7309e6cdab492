// Stand-in for ML Kit's text recognition (ML Kit cannot run on a JVM): the recognition is handed
// on to Tesseract (Debian's tesseract-ocr, French and English data) and its text comes back
// through a real play-services Task.
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.Closeable
import java.io.File
import java.util.concurrent.Executors

class Text internal constructor(val text: String)

class TextRecognizer internal constructor() : Closeable {
    fun process(image: InputImage): Task<Text> = Tasks.call(executor) {
        val file = File.createTempFile("ocr", ".img").apply { writeBytes(image.bytes) }
        try {
            val proc = ProcessBuilder("tesseract", file.path, "stdout", "-l", "fra+eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val out = proc.inputStream.bufferedReader().readText()
            check(proc.waitFor() == 0) { "tesseract a echoue (${proc.exitValue()})" }
            Text(out)
        } finally {
            file.delete()
        }
    }

    /** Each call runs its own Tesseract process, so closing has nothing left to release. */
    override fun close() {}

    private companion object {
        val executor = Executors.newSingleThreadExecutor()
    }
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = TextRecognizer()
}
