package com.dalberix.folio

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth

/** One paragraph of the reader's text list, drawn with the store's font size and theme. */
internal class ReaderItemsIndexedContent(
    private val items: List<String>,
    private val store: LibraryStore,
    private val preferences: ReaderPreferences,
    private val position: MutableState<Int?>,
    private val content: MutableState<BookContent>,
    private val book: Book,
    private val chrome: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val lookupTarget: MutableState<ReaderLookupTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index below items.size.
        val item = items[index]
        val fontSize = store.state.fontSize
        val theme = store.state.theme
        // Has no keys, so the toggle stays bound to the chrome from this item's first
        // composition.
        val toggle = remember { readerChromeToggle(chrome) }
        val glosses = store.glosses
        // Keyed only on store, so the notice action is rebuilt only when the store changes.
        val glossNotice = remember(store) { readerGlossNotice(store, notice) }
        // Index and item are keys, so a slot reused for another paragraph never keeps the previous
        // paragraph's lookup.
        val lookup = remember(position, content, book, index, item) {
            readerLookupAction(index, item, book, position, content, lookupTarget)
        }
        ReaderText(item, fontSize, theme, preferences, Modifier.fillMaxWidth(), toggle, glosses, glossNotice, lookup)
    }
}
