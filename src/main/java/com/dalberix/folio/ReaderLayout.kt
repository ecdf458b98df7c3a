package com.dalberix.folio

/** One page of a chapter: [start, end) of its ReaderDocument text, and that text. */
data class ReaderPage(val chapter: Int, val start: Int, val end: Int, val text: String)

/** The pages cut for the chapters around the position, the selected page, and what they were cut for. */
data class ReaderLayout(
    val documents: Map<Int, ReaderDocument>,
    val pages: List<ReaderPage>,
    val selected: Int,
    val fontSize: Float,
    val options: ReaderPreferences,
)

/** Searches every paragraph of the book for [query], ignoring case; at most 100 hits. */
fun searchBook(content: BookContent, query: String): List<ReaderSearchHit> {
    val needle = query.trim()
    if (needle.isEmpty()) return emptyList()
    val hits = mutableListOf<ReaderSearchHit>()
    content.chapters.forEachIndexed { chapter, item ->
        item.paragraphs.forEachIndexed { paragraph, text ->
            var offset = text.indexOf(needle, ignoreCase = true)
            while (offset >= 0) {
                if (hits.size == 100) return hits
                // The excerpt starts a little before the hit so it reads in context.
                val from = (offset - 30).coerceAtLeast(0)
                hits += ReaderSearchHit(chapter, paragraph, offset, text.substring(from, (offset + needle.length + 60).coerceAtMost(text.length)))
                offset = text.indexOf(needle, offset + needle.length, ignoreCase = true)
            }
        }
    }
    return hits
}
