/*
 * Handles reader navigation from two places: a forward step and a panel that lists the current
 * book's clips. Both send chapter changes through jump, passing it the shared position, content
 * and status states so it can update them together. The forward step depends on the reading mode,
 * while the panel reads clips from the store's state and deletes one through the store on a long
 * press.
 */
package com.dalberix.folio

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Slide mode moves to the next page; otherwise jumps to the start of the next chapter, if any.
private fun advanceReader(
    preferences: ReaderPreferences,
    bookContent: BookContent,
    slideIndex: MutableIntState,
    positionState: MutableState<Position>,
    store: LibraryStore,
    book: Book,
    contentState: MutableState<BookContent>,
    pageCountState: MutableIntState,
    loadedState: MutableState<Boolean>,
    noticeState: MutableState<String>
) {
    // Only the exact string "slide" steps by page; any other mode value falls through to chapter
    // stepping.
    if (preferences.mode == "slide") {
        // The index goes up by one with no upper bound checked here; for example, 4 becomes 5.
        slideIndex.setSlideIndex(readIndex(slideIndex) + 1)
        return
    }
    // With chapters 0..9, lastIndex is 9, so nothing happens at chapter 9; an empty chapter list
    // gives -1, which also means no jump.
    if (readerPosition(positionState).chapter < bookContent.chapters.lastIndex) {
        // The new Position holds only the chapter, so chapter 3 becomes Position(4).
        jump(
            store, book, positionState, contentState, pageCountState, loadedState, noticeState,
            Position(readerPosition(positionState).chapter + 1)
        )
    }
}

@Composable
// 摘录面板：点击定位、长按删除。
private fun ColumnScope.readerPanelContent(store: LibraryStore, theme: Color, position: MutableState<Position>, book: Book, content: MutableState<BookContent>, bookContent: BookContent, slideIndex: MutableIntState, jumpLoading: MutableState<Boolean>, jumpError: MutableState<String>) {
    // An empty result shows the hint item instead of any cards.
    val clips = store.state.clips.filter { it.bookID == book.id }
    // weight(1f) gives the list the column's remaining height, and keying rows by clip id keeps
    // them stable when a clip is removed.
    LazyColumn(modifier = Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp), content = {
        if (clips.isEmpty()) item { Text("这本书还没有摘录。长按单词或拖动选句，翻译后收藏。", color = theme.copy(alpha = 0.60f), fontSize = 14.sp) }
        items(clips.size, key = { clips[it].id }) { index ->
            ClipCard(
                clip = clips[index],
                theme = theme,
                onClick = {
                    jump(
                        store,
                        book,
                        position,
                        content,
                        slideIndex,
                        jumpLoading,
                        jumpError,
                        Position(clips[index].chapterIndex)
                    )
                },
                onLongClick = { store.removeClip(clips[index].id) }
            )
        }
    })
}
