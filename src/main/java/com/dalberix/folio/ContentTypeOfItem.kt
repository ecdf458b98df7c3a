package com.dalberix.folio

/** Maps a list index to the content type of the clip at that index. */
class ContentTypeOfItem(
    private val contentType: (Clip) -> Any?,
    private val items: List<Clip>
) : (Int) -> Any? {
    /**
     * The index must lie within items, and the type function may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
