/*
 * Adapts an item-based content-type function into an index-based lookup over a fixed list.
 */
package com.dalberix.folio

internal class ReaderItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
