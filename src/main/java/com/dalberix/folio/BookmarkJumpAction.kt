/*
 * Each call re-reads the bookmark's position() and passes it to jump.
 */
package com.dalberix.folio

/** 目录面板中每个书签项的跳转动作。 */
internal class BookmarkJumpAction(
    private val jump: (Position) -> Unit,
    private val mark: Bookmark,
) : () -> Unit {
    override fun invoke() = jump(mark.position())
}
