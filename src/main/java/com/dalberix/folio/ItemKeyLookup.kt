/*
 * Turns a row index into the key computed for that row's item.
 */
package com.dalberix.folio

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
