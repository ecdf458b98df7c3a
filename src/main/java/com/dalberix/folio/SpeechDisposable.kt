/*
 * Closes the Speech when its effect leaves composition.
 */
package com.dalberix.folio

import androidx.compose.runtime.DisposableEffectResult

class SpeechDisposable(private val speech: Speech) : DisposableEffectResult {
    override fun dispose() = speech.close()
}
