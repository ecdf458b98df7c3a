/*
 * Holds one looked-up word with its pronunciations, gloss and senses, and converts it to and from
 * a JSONObject using matching keys.
 */
package com.dalberix.folio

import org.json.JSONArray
import org.json.JSONObject

data class WordEntry(
  val word: String, val lemma: String, val ipaUS: String, val ipaUK: String,
  val pos: String, val gloss: String, val senses: List<Sense>,
  val target: String, val known: Boolean = false,
  val createdAt: Long = System.currentTimeMillis()
) {
  fun json(): JSONObject = JSONObject().put("word", word).put("lemma", lemma)
    .put("ipaUS", ipaUS).put("ipaUK", ipaUK).put("pos", pos).put("gloss", gloss)
    .put("senses", JSONArray(senses.map { JSONObject().put("pos", it.pos).put("meaning", it.meaning) }))
    .put("target", target).put("known", known).put("createdAt", createdAt)

  val summary: String get() {
    // The gloss comes first, prefixed by pos if present, and senses equal to the gloss are
    // dropped, so pos "n.", gloss "cat" and senses "cat", "feline" give "n. cat；feline".
    val defs = (listOf(if (pos.isEmpty()) gloss else "$pos $gloss") +
      senses.map { it.meaning }.filter { it != gloss })
    return defs.joinToString("；")
  }

  companion object {
    /**
     * Only lemma and gloss are required, and getString throws if either is absent; missing senses
     * become empty, an empty target becomes "zh-Hans", and a missing createdAt becomes the current
     * time.
     */
    fun from(j: JSONObject, word: String = j.optString("word"),
             target: String = j.optString("target").ifEmpty { "zh-Hans" }) =
      WordEntry(word, j.getString("lemma"), j.optString("ipaUS"), j.optString("ipaUK"),
        j.optString("pos"), j.getString("gloss"),
        (j.optJSONArray("senses") ?: JSONArray()).objects().map { Sense(it.optString("pos"), it.optString("meaning")) },
        target, j.optBoolean("known"), j.optLong("createdAt", System.currentTimeMillis()))
  }
}
