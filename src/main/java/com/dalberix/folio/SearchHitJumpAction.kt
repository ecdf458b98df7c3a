/*
 * Each call reads hit.position() at that moment and forwards it to jump.
 */
package com.dalberix.folio

/** 目录面板中每个搜索命中项的跳转动作。 */
internal class SearchHitJumpAction(
    private val jump: (Position) -> Unit,
    private val hit: ReaderSearchHit,
) : () -> Unit {
    override fun invoke() = jump(hit.position())
}
