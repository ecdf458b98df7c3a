/*
 * Maps an index to its chapter's key; an out-of-range index throws.
 */
package com.dalberix.folio

class ItemKey(private val key: (Chapter) -> Any, private val items: List<Chapter>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
