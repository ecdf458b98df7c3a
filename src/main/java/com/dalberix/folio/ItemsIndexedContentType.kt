/*
 * A content-type lambda for an indexed lazy list, where every index yields null.
 */
package com.dalberix.folio

internal class ItemsIndexedContentType(private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
