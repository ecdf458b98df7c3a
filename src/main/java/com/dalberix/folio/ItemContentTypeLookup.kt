/*
 * Turns a row index into contentType applied to the item at that index.
 */
package com.dalberix.folio

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
