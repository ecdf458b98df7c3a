package com.dalberix.folio

/** Maps a list index to the key of the clip at that index. */
class KeyOfItem(
    private val key: (Clip) -> Any,
    private val items: List<Clip>
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning a key.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
