package com.dalberix.folio

/** Default content type for list items: none for every item. */
internal object ReaderItemsDefaultContentType : (Any?) -> Any? {
    /**
     * Null for every item puts all items in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
