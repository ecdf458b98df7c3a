/*
 * Holds one chapter's ordered paragraphs and writes them, with its id and title, to JSON.
 */
package com.dalberix.folio

import org.json.JSONArray
import org.json.JSONObject

data class Chapter(val id: String, val title: String, val paragraphs: List<String>) {
    fun json() = JSONObject().put("id", id).put("title", title)
        .put("paragraphs", JSONArray(paragraphs))
}
