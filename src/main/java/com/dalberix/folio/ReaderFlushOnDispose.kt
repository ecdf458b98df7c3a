/*
 * Effect disposal that flushes the library store when the effect leaves composition.
 */
package com.dalberix.folio

import androidx.compose.runtime.DisposableEffectResult

internal class ReaderFlushOnDispose(private val store: LibraryStore) : DisposableEffectResult {
    override fun dispose() {
        store.flush()
    }
}
