/*
 * Receives first-visible-item indices and saves each one as the reading position. The index is
 * clamped to the current chapter's paragraphs, and the chapter is taken from the position state.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollPositionCollector(
    private val current: Chapter,
    private val position: MutableState<Position>,
    private val store: LibraryStore,
    private val book: Book,
    private val content: MutableState<BookContent?>,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        // lastIndex is -1 for an empty chapter, and raising it to 0 keeps the range valid, so any
        // index saves as 0. With 12 paragraphs, an index of 15 becomes 11.
        save(
            store,
            book,
            position,
            content,
            Position(position.value.chapter, value.coerceIn(0, current.paragraphs.lastIndex.coerceAtLeast(0))),
        )
    }
}
