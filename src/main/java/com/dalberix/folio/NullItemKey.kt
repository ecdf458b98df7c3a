/*
 * A shared function that ignores its argument and always returns null.
 */
package com.dalberix.folio

object NullItemKey : (Any?) -> Any? {
    override fun invoke(content: Any?) = null
}
