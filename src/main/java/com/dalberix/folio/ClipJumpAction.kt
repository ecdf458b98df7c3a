/*
 * A no-argument callback that moves the reader to a saved clip. It hands the captured store, book
 * and reader states to jump, along with a target built from the clip.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private class ClipJumpAction(
    private val clip: Clip,
    private val store: LibraryStore,
    private val book: Book,
    private val position: MutableState<Position>,
    private val content: MutableState<BookContent?>,
    private val revision: MutableIntState,
    private val chrome: MutableState<Boolean>,
    private val panel: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Each call builds a new Position from the clip's chapter and paragraph, and every other
        // argument passes through as captured.
        jump(
            store,
            book,
            position,
            content,
            revision,
            chrome,
            panel,
            Position(clip.chapter, clip.paragraph),
        )
    }
}
