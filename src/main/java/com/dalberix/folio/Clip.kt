/*
 * Holds a saved piece of book text with its translation, context, source location and review
 * state, and converts it to and from a JSONObject. json() and from() share the same keys, so a
 * clip round-trips, with optional fields taking defaults on read.
 */
package com.dalberix.folio

import java.util.UUID

import org.json.JSONObject

data class Clip(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val translation: String,
    val context: String,
    val bookID: String,
    val bookTitle: String,
    val chapter: Int,
    val paragraph: Int,
    val kind: String,
    val createdAt: Long = System.currentTimeMillis(),
    val mastered: Boolean = false,
    val note: String = "",
    val ipa: String? = null,
    val target: String? = null,
) {
    fun json(): JSONObject {
        val obj = JSONObject()
            .put("id", id).put("text", text).put("translation", translation)
            .put("context", context).put("bookID", bookID).put("bookTitle", bookTitle)
            .put("chapter", chapter).put("paragraph", paragraph).put("kind", kind)
            .put("createdAt", createdAt).put("mastered", mastered).put("note", note)
        // The ipa and target keys are written only when non-null, so a null value leaves the key
        // absent.
        ipa?.let { obj.put("ipa", it) }
        target?.let { obj.put("target", it) }
        return obj
    }

    companion object {
        /**
         * A missing mastered reads as false and a missing note as empty; an absent or empty ipa or
         * target becomes null, so an empty string does not survive a round trip.
         */
        fun from(j: JSONObject): Clip = Clip(
            id = j.getString("id"),
            text = j.getString("text"),
            translation = j.getString("translation"),
            context = j.getString("context"),
            bookID = j.getString("bookID"),
            bookTitle = j.getString("bookTitle"),
            chapter = j.getInt("chapter"),
            paragraph = j.getInt("paragraph"),
            kind = j.getString("kind"),
            createdAt = j.getLong("createdAt"),
            mastered = j.optBoolean("mastered"),
            note = j.optString("note"),
            ipa = j.optString("ipa").takeIf { it.isNotEmpty() },
            target = j.optString("target").takeIf { it.isNotEmpty() },
        )
    }
}
