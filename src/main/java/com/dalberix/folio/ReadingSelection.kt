/*
 * Finds word boundaries for selections and merges two ranges.
 */
package com.dalberix.folio

/** 选区字界：按偏移定位所在词，以及两段选区的并集。 */
object ReadingSelection {
    /**
     * A word is a run of letters or marks, optionally joined by apostrophes or hyphens, e.g.
     * "don't".
     */
    private val words = Regex("[\\p{L}\\p{M}]+(?:['’\\-][\\p{L}\\p{M}]+)*")

    /**
     * Returns null when the offset lies outside every word.
     */
    fun word(text: String, offset: Int): IntRange? =
        words.findAll(text).firstOrNull { offset in it.range }?.range

    fun extend(anchor: IntRange, target: IntRange): IntRange =
        minOf(anchor.first, target.first)..maxOf(anchor.last, target.last)

}
