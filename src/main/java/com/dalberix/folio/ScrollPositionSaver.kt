package com.dalberix.folio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Saves the first visible paragraph of the current chapter as the
// reading position whenever it changes.
private suspend fun saveScrollPosition(
    list: LazyListState,
    current: Chapter,
    position: MutableState<Position>,
    store: LibraryStore,
    book: Book,
    content: MutableState<BookContent?>,
) {
    // current is fixed for this call, so a chapter change needs a new call. Collection never
    // completes on its own; it ends only when the calling coroutine is cancelled.
    snapshotFlow { list.firstVisibleItemIndex }
        .distinctUntilChanged()
        .collect(ScrollPositionCollector(current, position, store, book, content))
}
