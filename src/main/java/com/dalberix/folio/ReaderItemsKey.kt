/*
 * Adapts an item-based key function into index lookup over a list.
 */
package com.dalberix.folio

internal class ReaderItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
