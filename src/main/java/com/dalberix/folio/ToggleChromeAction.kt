/*
 * A no-argument callback that hands the captured chrome state to toggleChrome.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState

private class ToggleChromeAction(
    private val chrome: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        toggleChrome(chrome)
    }
}
