/*
 * Adapts a per-row key function into a lookup by row index.
 */
package com.dalberix.folio

private class ShelfItemsKey(
    private val key: (List<Book>) -> Any,
    private val items: List<List<Book>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
