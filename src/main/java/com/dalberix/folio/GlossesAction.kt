/*
 * A no-argument callback that calls toggleGlosses with the captured store and notice state, always
 * passing true.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState

private class GlossesAction(
    private val store: LibraryStore,
    private val notice: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        toggleGlosses(store, notice, true)
    }
}
