package com.dalberix.folio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Reading progress as a fraction of all paragraphs in the book, counting the
// offset inside the current paragraph as part of a paragraph.
private fun progressOf(position: Position, content: BookContent): Float {
    val total = content.chapters.sumOf { it.paragraphs.size }
    val before = content.chapters.take(position.chapter).sumOf { it.paragraphs.size } + position.paragraph
    // The chapter and paragraph indexes must exist in the content, or this throws.
    val length = content.chapters[position.chapter].paragraphs[position.paragraph].length.coerceAtLeast(1)
    // Example: chapters of 4 and 6 paragraphs, position chapter 1, paragraph 2, offset 50 of 200
    // characters gives (4 + 2 + 0.25) / 10 = 0.625. Both divisors are at least 1, so an empty
    // paragraph or book never divides by zero.
    return (before + position.offset.toFloat() / length) / total.coerceAtLeast(1)
}

// Save the reading position in the UI state and in the store, together with the
// progress fraction when the content is loaded.
fun save(store: LibraryStore, book: Book, state: MutableState<Position>,
             content: MutableState<BookContent?>, Position: Position) {
    state.value = Position
    store.position(
        book.id, Position.chapter, Position.paragraph, Position.completed,
        Position.offset, content.value?.let { progressOf(Position, it) })
}

// Flip the gloss setting; when asked, tell the user what changed.
fun toggleGlosses(store: LibraryStore, notice: MutableState<String?>,
                      called: Boolean) {
    val showGlosses = store.state.reader.glosses
    store.update(
        store.state.copy(
            reader = store.state.reader.copy(glosses = !showGlosses)
        )
    )
    if (called) {
        // showGlosses holds the value before the flip, so true here means glosses are now hidden.
        notice.value = if (showGlosses) {
            "已隐藏释义"
        } else if (store.glosses.isEmpty()) {
            "已显示释义 · 查过的词会标在正文下"
        } else "已显示释义"
    }
}

// Switch to the night theme, remembering the previous theme to switch back to.
private fun toggleNight(store: LibraryStore, previous: MutableState<String>) {
    if (store.state.theme == "night") {
        store.update(store.state.copy(theme = previous.value))
    } else {
        // The previous theme is recorded only when entering night, so leaving night restores it.
        previous.value = store.state.theme
        store.update(store.state.copy(theme = "night"))
    }
}

fun jump(store: LibraryStore, book: Book, state: MutableState<Position>,
             content: MutableState<BookContent?>, viewport: MutableIntState,
             chrome: MutableState<Boolean>, selecting: MutableState<String?>,
             Position: Position) {
    save(store, book, state, content, Position)
    // The counter changes on every jump, even to the current position.
    viewport.intValue += 1
    chrome.value = false
    selecting.value = null
}

// Show or hide the reader chrome.
fun toggleChrome(state: MutableState<Boolean>) {
    state.value = !state.value
}

// Open a lookup for a whole paragraph; the chapter defaults to the current one.
fun paragraphLookup(
    book: Book, state: MutableState<Position>, content: MutableState<BookContent?>,
    lookup: MutableState<Lookup?>, index: Int, chapter: Int = state.value.chapter
) {
    // Without loaded content no lookup opens, but an index outside the content throws.
    val text = content.value?.chapters?.get(chapter)?.paragraphs?.get(index) ?: return
    lookup.value = Lookup(text, text, book, chapter, index)
}

// Back first clears the selection, then hides the chrome, and only then
// flushes the store and leaves the reader.
fun handleBack(
    store: LibraryStore, back: () -> Unit,
    selecting: MutableState<String?>, chrome: MutableState<Boolean>
) {
    if (selecting.value != null) selecting.value = null
    else if (chrome.value) chrome.value = false
    else {
        store.flush()
        back()
    }
}

// Remove the bookmark at the current position, or add one in front with a short
// preview of the paragraph text from the current offset.
fun bookmark(
    store: LibraryStore, marked: Boolean, book: Book,
    content: MutableState<BookContent?>, state: MutableState<Position>
) {
    val bookmarks = store.state.bookmarks
    val here = content.value?.chapters?.get(state.value.chapter)?.paragraphs?.get(state.value.paragraph).orEmpty()
    // Unmarking drops every matching bookmark, while a new one goes first, so the list stays
    // newest first.
    store.update(store.state.copy(
        bookmarks = if (marked) bookmarks.filterNot { it.matches(book.id, state.value) }
        else listOf(
            Bookmark(
                bookId = book.id,
                chapter = state.value.chapter,
                paragraph = state.value.paragraph,
                offset = state.value.offset,
                preview = here.drop(state.value.offset).take(150),
            )
        ) + bookmarks
    ))
}
