/*
 * Holds a saved reading spot in a book and converts it to and from a JSONObject with matching
 * keys; position() and matches() compare it against a Position.
 */
package com.dalberix.folio

import java.util.UUID

import org.json.JSONObject

data class Bookmark(
    val id: String = UUID.randomUUID().toString(),
    val bookID: String,
    val chapter: Int,
    val paragraph: Int,
    val offset: Int,
    val excerpt: String,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("bookID", bookID)
        .put("chapter", chapter)
        .put("paragraph", paragraph)
        .put("offset", offset)
        .put("excerpt", excerpt)

    fun position(): Position = Position(chapter, paragraph, offset = offset)

    /**
     * True only when book, chapter, paragraph and offset all match; id and excerpt are ignored.
     */
    fun matches(book: String, position: Position): Boolean =
        bookID == book && chapter == position.chapter &&
            paragraph == position.paragraph && offset == position.offset

    companion object {
        /**
         * A missing offset reads as 0, while any other missing key makes the getter throw
         * JSONException.
         */
        fun from(j: JSONObject): Bookmark = Bookmark(
            id = j.getString("id"),
            bookID = j.getString("bookID"),
            chapter = j.getInt("chapter"),
            paragraph = j.getInt("paragraph"),
            offset = j.optInt("offset"),
            excerpt = j.getString("excerpt"),
        )
    }
}
