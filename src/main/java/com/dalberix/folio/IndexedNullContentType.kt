/*
 * Returns a null content type for every valid index, but an out-of-range index still throws.
 */
package com.dalberix.folio

/** 按索引取内容类型：访问该项后总是返回 null。 */
class IndexedNullContentType(private val items: List<Chapter>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
