package com.dalberix.folio

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 「读下一章」按钮；已是最后一章时标记读完并返回书架。 */
@Composable
private fun NextChapterButton(
    content: BookContent,
    positionState: MutableState<Position>,
    store: LibraryStore,
    book: Book,
    contentState: MutableState<BookContent>,
    chapterState: MutableIntState,
    flagState: MutableState<Boolean>,
    panelState: MutableState<String>,
    onFinished: () -> Unit,
) {
    TextButton(
        onClick = {
            if (currentPosition(positionState).chapter < content.chapters.lastIndex) {
                // Jumps to a new Position holding only the next chapter index; every other field
                // takes its default.
                jumpTo(store, book, positionState, contentState, chapterState, flagState, panelState, Position(currentPosition(positionState).chapter + 1))
            } else {
                // On the last chapter the current position is saved with finished set to true
                // before onFinished runs, so the finished state is stored before leaving the
                // reader.
                savePosition(store, book, positionState, contentState, currentPosition(positionState).copy(finished = true))
                onFinished()
            }
        },
    ) {
        // The label uses the same test as onClick, so the text always names the action a tap
        // performs.
        Text(
            if (currentPosition(positionState).chapter < content.chapters.lastIndex) "读下一章" else "读完了，回到书架",
        )
    }
}

/** 翻页器顶部工具栏 */
@Composable
private fun ReaderTopBar(
    book: Book,
    fg: Color,
    dividerColor: Color,
    contentState: MutableState<BookContent>,
    positionState: MutableState<Position>,
    bookmarked: Boolean,
    store: LibraryStore,
    panelState: MutableState<String>,
    onBack: () -> Unit,
) {
    Column(Modifier.statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // store.flush() runs before onBack, while the reader is still shown.
            IconButton(onClick = { store.flush(); onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    book.displayTitle, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                )
                // The chapter title appears only once content is loaded; the current chapter index
                // must be within content.chapters.
                currentContent(contentState)?.let { content ->
                    Text(
                        content.chapters[currentPosition(positionState).chapter].title,
                        color = fg.copy(alpha = 0.55f), fontSize = 11.sp, maxLines = 1,
                    )
                }
            }
            // Bookmarking needs loaded content, so the button stays disabled while it is null.
            IconButton(
                onClick = { toggleBookmark(store, bookmarked, book, contentState, positionState) },
                enabled = currentContent(contentState) != null,
            ) {
                Icon(
                    if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    if (bookmarked) "移除书签" else "添加书签",
                    tint = if (bookmarked) Accent else fg,
                )
            }
            // Opens the "more" panel; disabled under the same condition as the bookmark button.
            IconButton(
                onClick = { updatePanel(panelState, "more") },
                enabled = currentContent(contentState) != null,
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = "更多")
            }
        }
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
