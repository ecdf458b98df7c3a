package com.dalberix.folio

/**
 * Gives every row a null content type while still checking the index.
 */
internal data class ChapterContentType(val items: List<Any?>) {
    // No content type is set; the item is still fetched so a bad index fails here.
    operator fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
