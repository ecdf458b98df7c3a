/*
 * Pairs a book's metadata with its chapters and round-trips both through JSON, nesting Book's
 * object under metadata and each Chapter's object in the chapters array.
 */
package com.dalberix.folio

import org.json.JSONArray
import org.json.JSONObject

data class BookContent(val metadata: Book, val chapters: List<Chapter>) {
    fun json() = JSONObject().put("metadata", metadata.json())
        .put("chapters", JSONArray(chapters.map { it.json() }))

    companion object {
        fun from(j: JSONObject): BookContent {
            val metadata = Book.from(j.getJSONObject("metadata"))
            val array = j.getJSONArray("chapters")
            val chapters = array.objects().map { obj ->
                val id = obj.getString("id")
                val title = obj.getString("title")
                val paragraphs = obj.getJSONArray("paragraphs")
                // Chapters are rebuilt here from the same id, title and paragraphs keys that
                // Chapter.json writes.
                Chapter(id, title,
                    (0 until paragraphs.length()).map(paragraphs::getString))
            }
            return BookContent(metadata, chapters)
        }
    }
}
