package com.dalberix.folio

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** `onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }` — the bars come back when the reader leaves. */
internal class ReaderSystemBarsRestoreOnDispose(private val controller: WindowInsetsControllerCompat?) :
    DisposableEffectResult {
    /**
     * Shows every system bar type at once. A null controller leaves the bars as they are.
     */
    override fun dispose() {
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
