/*
 * Holds one book's catalogue metadata and converts it to and from a flat JSONObject. Both
 * directions use the same thirteen keys, so a book written by json() reads back through from().
 */
package com.dalberix.folio

import org.json.JSONObject

data class Book(
    val id: String, val title: String, val chineseTitle: String, val author: String,
    val tag: String, val level: String, val color: String, val motif: Int,
    val blurb: String, val source: String, val license: String, val chapterCount: Int, val wordCount: Int
) {
    fun json() = JSONObject().put("id", id).put("title", title)
        .put("chineseTitle", chineseTitle).put("author", author).put("tag", tag)
        .put("level", level).put("color", color).put("motif", motif).put("blurb", blurb)
        .put("source", source).put("license", license).put("chapterCount", chapterCount)
        .put("wordCount", wordCount)

    companion object {
        // Every key is required, so a missing field makes the getter throw a JSONException instead
        // of falling back to a default.
        fun from(j: JSONObject) = Book(
            j.getString("id"), j.getString("title"), j.getString("chineseTitle"),
            j.getString("author"), j.getString("tag"), j.getString("level"),
            j.getString("color"), j.getInt("motif"), j.getString("blurb"),
            j.getString("source"), j.getString("license"), j.getInt("chapterCount"), j.getInt("wordCount"))
    }
}
