/*
 * A content-type function that returns null for any item.
 */
package com.dalberix.folio

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
