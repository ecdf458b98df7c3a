/*
 * Wraps Android TextToSpeech so callers can speak text once the engine is ready. The engine starts
 * asynchronously, speak returns false until the init callback succeeds, and after close it always
 * returns false.
 */
package com.dalberix.folio

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

class Speech(context: Context) {
    private var engine: TextToSpeech? = null
    private var ready = false
    private var released = false

    init {
        engine = TextToSpeech(context) { status ->
            // The engine may be closed before it reports readiness.
            if (released) return@TextToSpeech
            if (status == TextToSpeech.SUCCESS) {
                ready = true
                engine?.language = Locale.US
                engine?.setSpeechRate(0.85f)
            }
        }
    }

    /** Returns whether the engine took the utterance. */
    fun speak(text: String, locale: Locale = Locale.US): Boolean {
        if (!ready || released) return false
        // The locale stays set for later utterances, replacing the US default set at init.
        engine?.language = locale
        // QUEUE_FLUSH drops whatever is queued or playing, so each call replaces the previous
        // utterance.
        return engine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "folio") ==
            TextToSpeech.SUCCESS
    }

    fun close() {
        released = true
        engine?.stop()
        engine?.shutdown()
        engine = null
    }
}
