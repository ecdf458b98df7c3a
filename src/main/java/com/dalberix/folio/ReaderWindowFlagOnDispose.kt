/*
 * Effect disposal that returns the keep-screen-on window flag to its saved state: added if it was
 * set before, cleared otherwise.
 */
package com.dalberix.folio

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ReaderWindowFlagOnDispose(private val wasAwake: Boolean, private val window: Window?) :
    DisposableEffectResult {
    override fun dispose() {
        // With a null window, disposal does nothing.
        if (wasAwake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
