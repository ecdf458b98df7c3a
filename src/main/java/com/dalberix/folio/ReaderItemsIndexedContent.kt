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
    private val positionDelegate: MutableState<Int?>,
    private val contentDelegate: MutableState<BookContent>,
    private val book: Book,
    private val chromeDelegate: MutableState<Boolean>,
    private val noticeDelegate: MutableState<String?>,
    private val lookupDelegate: MutableState<ReaderLookupTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass an index below items.size.
        val item = items[index]
        val fontSize = store.state.fontSize
        val theme = store.state.theme
        val md = Modifier.fillMaxWidth()
        // Has no keys, so the toggle stays bound to the chromeDelegate from this item's first
        // composition.
        val toggle = remember { readerChromeToggle(chromeDelegate) }
        val glosses = store.glosses
        // Keyed only on store, so the notice action is rebuilt only when the store changes.
        val glossNotice = remember(store) { readerGlossNotice(store, noticeDelegate) }
        // Index and item are keys, so a slot reused for another paragraph never keeps the previous
        // paragraph's lookup.
        val lookup = remember(positionDelegate, contentDelegate, book, index, item) {
            readerLookupAction(index, item, book, positionDelegate, contentDelegate, lookupDelegate)
        }
        ReaderText(item, fontSize, theme, preferences, md, toggle, glosses, glossNotice, lookup)
    }
}
