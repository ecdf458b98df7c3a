/*
 * Draws one row of a lazy clips list: the clip text, its translation and its chapter title in a
 * tappable column, then a divider. The tap handler is built by readerClipAction and remembered per
 * clip, so recompositions with the same keys reuse it. The secondary lines use the ink color at
 * lower alpha.
 */
package com.dalberix.folio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of the clips list: the clip, its translation and its chapter title; a tap opens the clip. */
internal class ReaderClipItem(
    private val items: List<Clip>,
    private val position: MutableState<Int?>,
    private val store: LibraryStore,
    private val book: Book,
    private val content: MutableState<BookContent>,
    private val ink: Color,
    private val revision: MutableIntState,
    private val chrome: MutableState<Boolean>,
    private val panel: MutableState<ReaderPanel?>,
    private val loaded: BookContent,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val clip = items[index]
        // Revision, chrome and panel are not keys, so the handler keeps the ones it was first
        // built with until another key changes.
        val go = remember(position, store, book, content, clip) {
            readerClipAction(
                clip, store, book, position, content, revision, chrome, panel,
            )
        }
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = go).padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clips of kind "word" get larger type than all other clips.
            val size = if (clip.kind == "word") 18.sp else 15.sp
            Text(
                text = clip.text,
                fontSize = size,
                fontFamily = FontFamily.Serif,
                lineHeight = 22.sp,
                maxLines = 3,
            )
            Text(
                text = clip.translation,
                color = ink.copy(alpha = 0.6f),
                fontSize = 14.sp,
                maxLines = 2,
            )
            // Clamps the chapter index to the last chapter, so a clip whose chapter lies past the
            // end, say 7 in a five-chapter book, shows the title at index 4.
            val chapterTitle = loaded.chapters[clip.chapter.coerceAtMost(loaded.chapters.lastIndex)].title
            Text(
                text = chapterTitle,
                color = ink.copy(alpha = 0.45f),
                fontSize = 11.sp,
            )
        }
        // The divider sits outside the clickable column, so taps on it do nothing.
        HorizontalDivider(thickness = 0.5.dp, color = ink.copy(alpha = 0.08f))
    }
}
