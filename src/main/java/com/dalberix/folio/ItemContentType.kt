/*
 * Maps an index to its chapter, then to that chapter's content type.
 */
package com.dalberix.folio

class ItemContentType(
    private val contentType: (Chapter) -> Any?,
    private val items: List<Chapter>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
