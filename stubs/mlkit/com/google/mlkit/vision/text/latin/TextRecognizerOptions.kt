// Stand-in for ML Kit's Latin text recognizer options: the replacement in this folder has one
// recognizer (Tesseract with French and English), so the options hold nothing.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
