/*
 * Holds the reader's whole saved library as one immutable value and converts it to and from JSON.
 * json() writes every field, and from() rebuilds the value, using defaults for missing keys and
 * clamping numbers into fixed ranges. Changes are made by copying, so callers build a new state
 * rather than editing this one.
 */
package com.dalberix.folio

import org.json.JSONArray
import org.json.JSONObject

data class LibraryState(
    val positions: Map<String, Position> = emptyMap(),
    val clips: List<Clip> = emptyList(),
    val lastBookID: String? = null,
    val fontSize: Float = 21f,
    val theme: String = "paper",
    val dailySeconds: Map<String, Int> = emptyMap(),
    val reader: ReaderPreferences = ReaderPreferences(),
    val bookmarks: List<Bookmark> = emptyList(),
    val glossary: Map<String, WordEntry> = emptyMap()
) {
    /**
     * A null lastBookID is written as an empty string, which from() reads back as null. Progress
     * is written only when it is present.
     */
    fun json(): JSONObject = JSONObject()
        .put("positions", JSONObject().apply {
            positions.forEach {
                put(it.key, JSONObject().put("chapter", it.value.chapter).put("paragraph", it.value.paragraph)
                    .put("completed", it.value.completed).put("offset", it.value.offset).also { item ->
                        it.value.progress?.let { p -> item.put("progress", p.toDouble()) }
                    })
            }
        })
        .put("clips", JSONArray(clips.map { it.json() }))
        .put("lastBookID", lastBookID ?: "")
        .put("fontSize", fontSize)
        .put("theme", theme)
        .put("dailySeconds", JSONObject(dailySeconds))
        .put("reader", reader.json())
        .put("bookmarks", JSONArray(bookmarks.map { it.json() }))
        .put("glossary", JSONObject().apply { glossary.forEach { (k, e) -> put(k, e.json()) } })

    companion object {
        // Reading clamps values that writing leaves alone: a fontSize of 40 comes back as 32, a
        // negative offset as 0, and a progress of 1.4 as 1.0.
        fun from(j: JSONObject) = LibraryState(
            positions = (j.optJSONObject("positions") ?: JSONObject()).let { o ->
                o.keys().asSequence().associateWith {
                    with(o.getJSONObject(it)) {
                        // chapter and paragraph use getInt, so a position entry missing either one
                        // throws and fails the whole load instead of skipping that book.
                        Position(
                            getInt("chapter"),
                            getInt("paragraph"),
                            optBoolean("completed"),
                            optInt("offset", 0).coerceAtLeast(0),
                            if (has("progress")) getDouble("progress").toFloat().coerceIn(0f, 1f) else null
                        )
                    }
                }
            },
            clips = (j.optJSONArray("clips") ?: JSONArray()).objects().map { Clip.from(it) },
            lastBookID = j.optString("lastBookID").takeIf { it.isNotEmpty() },
            fontSize = j.optDouble("fontSize", 21.0).toFloat().coerceIn(17f, 32f),
            theme = j.optString("theme", "paper"),
            dailySeconds = (j.optJSONObject("dailySeconds") ?: JSONObject()).let { o -> o.keys().asSequence().associateWith { o.getInt(it) } },
            reader = ReaderPreferences.from(j.optJSONObject("reader") ?: JSONObject()),
            bookmarks = (j.optJSONArray("bookmarks") ?: JSONArray()).objects().map { Bookmark.from(it) },
            glossary = (j.optJSONObject("glossary") ?: JSONObject()).let { o -> o.keys().asSequence().associateWith { WordEntry.from(o.getJSONObject(it)) } }
        )
    }
}
