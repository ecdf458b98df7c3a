/*
 * A content-type function that returns null for every item it receives.
 */
package com.dalberix.folio

internal object ItemNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
