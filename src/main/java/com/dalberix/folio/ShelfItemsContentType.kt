/*
 * Adapts a per-row content-type function into a lookup by row index.
 */
package com.dalberix.folio

private class ShelfItemsContentType(
    private val contentType: (List<Book>) -> Any?,
    private val items: List<List<Book>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
