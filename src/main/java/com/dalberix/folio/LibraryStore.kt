package com.dalberix.folio

// Function words are never glossed.
val functionWords = setOf(
    "a", "an", "the", "and", "or", "but", "nor", "of", "to", "in", "on", "at", "by", "for", "from",
    "with", "as", "into", "is", "am", "are", "was", "were", "be", "been", "it", "its",
    "he", "him", "his", "she", "her", "i", "me", "my", "you", "your", "we", "us", "our",
    "they", "them", "their", "this", "that", "these", "those", "not", "no", "so", "if", "do", "did", "has", "had", "have"
)

/**
 * Later writes win, so a glossary entry replaces a clip's gloss for the same word. Empty glosses
 * and function words are dropped at the end.
 */
fun glossMap(state: LibraryState, target: String): Map<String, String> {
    val known = state.clips.filter { it.kind == "word" && it.mastered }.map { it.text.lowercase() }.toSet()
    val map = mutableMapOf<String, String>()
    state.clips.forEach { c ->
        if (c.kind == "word" && !c.mastered && (c.target ?: "zh-Hans") == target)
            map[c.text.lowercase()] = shortGloss(c.translation)
    }
    state.glossary.values.forEach { e ->
        if (e.target == target && !e.known && e.word !in known) {
            map[e.word] = e.gloss
            val lemma = e.lemma.lowercase()
            if (lemma !in map && lemma !in known) map[lemma] = e.gloss
        }
    }
    return map.filter { it.value.isNotEmpty() && it.key !in functionWords }
}

/**
 * Keeps the first sense, without a leading "xx. " tag, capped at 12 chars. For example, "adj.
 * quick, fast" becomes "quick".
 */
fun shortGloss(translation: String) = translation
    .trim()
    .replace(Regex("^[a-z]+\\.\\s*"), "")
    .split(Regex("[；;，,、/\\n]")).first()
    .trim()
    .take(12)
