/*
 * Converts offsets in the joined text to paragraph-relative offsets and back, and finds the
 * paragraphs that overlap a page.
 */
package com.dalberix.folio

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** A chapter's paragraphs joined into one text, with the start offset of each paragraph. */
data class ReaderDocument(val chapter: Int, val paragraphs: List<String>) {
    val text: String = paragraphs.joinToString("\n")
    /**
     * Each start adds the previous paragraph's length plus one newline: for ["ab", "c"] the fold
     * gives [0, 3, 5], and dropLast leaves [0, 3].
     */
    val starts: List<Int> = paragraphs.fold(mutableListOf(0)) { values, paragraph ->
        values += values.last() + paragraph.length + 1
        values
    }.dropLast(1)

    fun location(offset: Int): Pair<Int, Int> {
        // Offsets below every start fall back to paragraph 0.
        val paragraph = (starts.indexOfLast { it <= offset }).coerceAtLeast(0)
        return paragraph to (offset - starts[paragraph]).coerceIn(0, paragraphs[paragraph].length)
    }

    fun absolute(paragraph: Int, offset: Int): Int = starts[paragraph.coerceIn(0, starts.lastIndex)] +
        offset.coerceIn(0, paragraphs[paragraph.coerceIn(0, starts.lastIndex)].length)

    /**
     * A paragraph counts if its span overlaps page.start to page.end.
     */
    fun visibleParagraphs(page: ReaderPage): List<Int> = paragraphs.indices.filter {
        starts[it] < page.end && starts[it] + paragraphs[it].length > page.start
    }
}
