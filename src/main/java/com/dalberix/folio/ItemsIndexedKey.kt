/*
 * Adapts an index-and-item key function into an index-only one by reading items[i].
 */
package com.dalberix.folio

internal class ItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(i: Int) = key(i, items[i])
}
