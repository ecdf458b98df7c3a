/*
 * Handles a text selection inside the paragraph at index. When wholeParagraph is set it defers to
 * paragraphLookup. Otherwise it publishes a Lookup of the selected substring, tagged with the
 * current chapter, into the lookup state.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState

private class LookupAction(
    private val index: Int,
    private val text: String,
    private val book: Book,
    private val position: MutableState<Position>,
    private val content: MutableState<BookContent?>,
    private val lookup: MutableState<Lookup?>,
) : (Int, Int, Boolean) -> Unit {

    override fun invoke(start: Int, end: Int, wholeParagraph: Boolean) {
        if (wholeParagraph) {
            paragraphLookup(book, position, content, lookup, index)
        } else {
            // start is inclusive and end is exclusive, so start 4 and end 9 pick five characters.
            // substring throws if either bound falls outside text or if start exceeds end.
            val selected = text.substring(start, end)
            val chapter = position.value.chapter
            lookup.value = Lookup(selected, text, book, chapter, index)
        }
    }
}
