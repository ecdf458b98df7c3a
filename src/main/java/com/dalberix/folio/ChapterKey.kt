/*
 * Adapts a key function over items to an index-only lookup.
 */
package com.dalberix.folio

internal data class ChapterKey(
    val key: (Int, Any?) -> Any,
    val items: List<Any?>,
) {
    operator fun invoke(i: Int): Any? = key(i, items[i])
}
