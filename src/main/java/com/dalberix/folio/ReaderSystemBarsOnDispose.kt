package com.dalberix.folio

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** `onDispose { status?.let(controller::setAppearanceLightStatusBars); navigation?… }` — puts back the saved light/dark appearance of the bars. */
internal class ReaderSystemBarsOnDispose(
    private val status: Boolean?,
    private val controller: WindowInsetsControllerCompat,
    private val navigation: Boolean?,
) : DisposableEffectResult {
    /**
     * Each bar is restored separately; a null saved value leaves that bar's appearance unchanged.
     */
    override fun dispose() {
        status?.let(controller::setAppearanceLightStatusBars)
        navigation?.let(controller::setAppearanceLightNavigationBars)
    }
}
