/*
 * Holds one full-text search hit; position() turns its chapter, paragraph and offset into a
 * Position.
 */
package com.dalberix.folio

/** 一处全书检索命中：所在章与段、段内偏移，以及摘录。 */
data class ReaderSearchHit(val chapter: Int, val paragraph: Int, val offset: Int, val excerpt: String) {
    fun position(): Position = Position(chapter = chapter, paragraph = paragraph, offset = offset)
}
