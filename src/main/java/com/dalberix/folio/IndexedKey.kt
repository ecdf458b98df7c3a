/*
 * Turns an (index, chapter) key function into a lookup by index alone.
 */
package com.dalberix.folio

class IndexedKey(
    private val key: (Int, Chapter) -> Any,
    private val items: List<Chapter>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
