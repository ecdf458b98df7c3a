/*
 * Ignores its argument and always returns null, whatever it receives.
 */
package com.dalberix.folio

private object ShelfItemsNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
