package com.dalberix.folio

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed height of the footer row under the text.
private val ReaderFooterHeight = 34.dp

/**
 * Holds no state of its own besides the overflow menu flag; position, sheet, chrome, lookup and
 * drag values all come from the caller and change only through the callbacks.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
private fun ReaderScreenBody(
    background: Color, textColor: Color, book: Book,
    settings: ReaderPreferences, store: LibraryStore,
    position: Position, content: BookContent?,
    onExit: () -> Unit, showChrome: Boolean, onShowChrome: (Boolean) -> Unit, toggleChrome: () -> Unit,
    sheet: String?, onSheet: (String?) -> Unit,
    pageStart: Int, jumpCount: Int,
    onCurrentPage: (ReaderPage, ReaderDocument) -> Unit,
    pageIndex: Int, pageTotal: Int,
    onPageInfo: (Int, Int) -> Unit,
    lookup: Lookup?, onLookup: (Lookup?) -> Unit,
    message: String?,
    loadFailure: String?,
    dimAlpha: Float, onDim: (Float) -> Unit,
    dragProgress: Float?, onDragProgress: (Float?) -> Unit,
    save: (Position) -> Unit, jump: (Position) -> Unit,
    paragraphLookup: (Int, Int) -> Unit, toggleGlosses: (Boolean) -> Unit,
    progressOf: (Position, BookContent) -> Float,
) {
    // Children are stacked in order, so later ones draw on top: the text column, then the dim
    // mask, message, chrome bars, lookup sheet, and finally the open sheet.
    Box(modifier = Modifier.fillMaxSize().background(background), contentAlignment = Alignment.TopStart) {
        // Insets are padded even while the system bars are hidden, so the text does not shift when
        // the bars show or hide.
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Chapter title strip above the page; tapping it toggles the chrome.
            val chapterTitle = content?.chapters?.get(position.chapter)?.title ?: book.title
            Text(
                text = chapterTitle, color = textColor.copy(alpha = 0.5f), fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth()
                    .clickable { toggleChrome() }
                    .padding(horizontal = settings.margin.dp, vertical = 10.dp),
            )
            // The let block ends in a Row call, which returns Unit, so the elvis branch below runs
            // only when content is null.
            content?.let { loadedContent ->
                // slide = paged reader; otherwise a scrolling list of the
                // chapter's paragraphs.
                if (settings.mode == "slide") {
                // The save callback also hides the chrome, so turning a page closes the bars.
                PagedReader(
                    loadedContent, position, store.state.fontSize,
                    store.state.theme, settings, sheet == "appearance",
                    pageStart, jumpCount,
                    { save(it); onShowChrome(false) },
                    { page, document, index, total ->
                        onCurrentPage(page, document)
                        // Runs after onCurrentPage for the same page; index is zero-based and is
                        // shown as index + 1.
                        onPageInfo(index, total)
                    },
                    { toggleChrome() },
                    { page, document, start, end, sticky ->
                        val paragraph = document.location(page.start + start).first
                        // A sticky selection looks up the whole paragraph; otherwise only the
                        // selected characters are used, which needs start <= end within page.text.
                        if (sticky) {
                            paragraphLookup(paragraph, page.chapter)
                        } else {
                            onLookup(Lookup(page.text.substring(start, end), document.paragraphs[paragraph], book, page.chapter, paragraph))
                        }
                    },
                    Modifier.weight(1f).fillMaxWidth().testTag("readerText"),
                    store.glosses,
                    { toggleGlosses(true) },
                )
            } else {
                // Rebuilding on a chapter change or a new jump makes rememberLazyListState take
                // the new position.paragraph. Without the key, the starting index would apply only
                // on first composition, and later jumps within a chapter would not scroll.
                key(position.chapter, jumpCount) {
                    val chapter = loadedContent.chapters[position.chapter]
                    // The position is saved from the first visible item, so a position read back
                    // from a save reopens with that paragraph at the top.
                    val listState = rememberLazyListState(position.paragraph)
                    LaunchedEffect(listState) {
                        // The trailing next-chapter item has index paragraphs.size, so the guard
                        // keeps it from being saved as a paragraph position.
                        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
                            if (index < chapter.paragraphs.size) save(Position(position.chapter, index))
                        }
                    }
                    // A separate collector, so any scroll hides the chrome whether or not a new
                    // item reaches the top.
                    LaunchedEffect(listState) {
                        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                            if (scrolling) onShowChrome(false)
                        }
                    }
                    // weight(1f) gives the list the leftover height, so the footer keeps its fixed
                    // height.
                    LazyColumn(
                        state = listState, modifier = Modifier.weight(1f).testTag("readerText"),
                        contentPadding = PaddingValues(horizontal = settings.margin.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(settings.paragraphSpacing.dp),
                    ) {
                        // Item indices equal paragraph indices, matching Position.paragraph, so a
                        // long press looks up the paragraph that was pressed.
                        itemsIndexed(chapter.paragraphs) { index, paragraph ->
                            Text(
                                text = paragraph, fontSize = store.state.fontSize.sp,
                                modifier = Modifier.fillMaxWidth().combinedClickable(
                                    onClick = { toggleChrome() },
                                    onLongClick = { paragraphLookup(index, position.chapter) },
                                ),
                            )
                        }
                        // End of the chapter: go on to the next one, or leave
                        // after the last.
                        item {
                            // Uses >= rather than ==, so a chapter index past the end also counts
                            // as the last chapter.
                            val last = position.chapter >= loadedContent.chapters.lastIndex
                            TextButton(
                                onClick = { if (last) onExit() else jump(Position(position.chapter + 1, 0)) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(if (last) "返回书架" else "下一章") }
                        }
                    }
                }
            }
            // Chapter / page progress, bottom-right.
            val progressLabel = if (settings.mode == "slide") {
                "\u7b2c ${position.chapter + 1} \u7ae0 \u00b7 ${pageIndex + 1} / $pageTotal \u9875"
            } else "\u7b2c ${position.chapter + 1} / ${loadedContent.chapters.size} \u7ae0"
            Row(
                modifier = Modifier.fillMaxWidth().height(ReaderFooterHeight).padding(horizontal = settings.margin.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Pushes the progress label to the end of the row.
                Spacer(modifier = Modifier.weight(1f))
                if (settings.showProgress) Text(
                    text = progressLabel,
                    color = textColor.copy(alpha = 0.5f), fontSize = 11.sp,
                    modifier = Modifier.testTag("readerPageIndicator")
                        .clickable { toggleChrome() },
                )
            }
            } ?: Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Spinner while loading, or the load error once there is one.
                if (loadFailure != null) Text(loadFailure, color = textColor, modifier = Modifier.padding(24.dp))
                else CircularProgressIndicator()
            }
        }
        // Brightness mask over the whole screen (touch-through).
        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = dimAlpha)))
        // Drawn after the dim mask so the message is not darkened; its colours are the inverse of
        // the page colours.
        message?.let { text ->
            Text(
                text, color = background, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center)
                    .background(textColor.copy(alpha = 0.85f), CircleShape)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
        }
        // The bars overlay the text instead of resizing it, so showing them never reflows the
        // page.
        if (showChrome) {
            // Hairline in the text colour.
            val hairline = textColor.copy(alpha = 0.08f)
            val chromeScrim = MaterialTheme.colorScheme.surface
            Surface(color = chromeScrim, modifier = Modifier.align(Alignment.TopCenter)) {
                Column {
                    Row(
                        modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility)
                            .height(44.dp).padding(start = 4.dp, end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        IconButton(onExit) { Icon(Icons.Default.ArrowBack, contentDescription = "返回", tint = textColor) }
                        Column(modifier = Modifier.weight(1f)) {
                            Text(book.title, maxLines = 1, fontWeight = FontWeight.Medium, color = textColor)
                            Text(book.author, maxLines = 1, color = textColor.copy(alpha = 0.6f), fontSize = 11.sp)
                        }
                        IconButton(onClick = { onSheet("contents") }) { Icon(Icons.Default.Menu, contentDescription = "目录", tint = textColor) }
                        // One menu for every secondary action.
                        var more by remember { mutableStateOf(false) }
                        Box {
                            IconButton(onClick = { more = true }) { Icon(Icons.Default.MoreVert, contentDescription = "更多", tint = textColor) }
                            // Every item closes the menu before opening its sheet. The sheet names
                            // must match the keys handled by the `when` below.
                            DropdownMenu(expanded = more, onDismissRequest = { more = false }) {
                                DropdownMenuItem(text = { Text("搜索") }, onClick = { more = false; onSheet("search") })
                                DropdownMenuItem(text = { Text("书签") }, onClick = { more = false; onSheet("bookmarks") })
                                DropdownMenuItem(text = { Text("阅读设置") }, onClick = { more = false; onSheet("appearance") })
                                DropdownMenuItem(text = { Text("我的笔记") }, onClick = { more = false; onSheet("notes") })
                                DropdownMenuItem(text = { Text("分享书籍") }, onClick = { more = false; onSheet("more") })
                            }
                        }
                    }
                    HorizontalDivider(color = hairline)
                }
            }
            // Only open with a loaded book.
            content?.let { loaded ->
                // While the slider is dragged, show the drag target.
                val progress = dragProgress ?: progressOf(position, loaded)
                // Same label as the footer: chapter and page numbers are zero-based and shown
                // one-based.
                val progressLabel = if (settings.mode == "slide") {
                    "\u7b2c ${position.chapter + 1} \u7ae0 \u00b7 ${pageIndex + 1} / $pageTotal \u9875"
                } else "\u7b2c ${position.chapter + 1} / ${loaded.chapters.size} \u7ae0"
                val rule = MaterialTheme.colorScheme.surface
                Surface(color = rule, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        HorizontalDivider(color = hairline)
                        // On release, progress maps to a chapter as round(progress * (size - 1)).
                        // With 10 chapters, 0.47 gives round(4.23) = 4. The clamp keeps the result
                        // within [0, lastIndex]; with no chapters, size - 1 is -1 and the result
                        // becomes 0. The drag value is cleared before the jump, so the label falls
                        // back to the real position.
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility)
                                .padding(start = 12.dp, end = 12.dp, top = 2.dp, bottom = 4.dp),
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    progressLabel, color = textColor, fontSize = 12.sp, maxLines = 1,
                                    modifier = Modifier.weight(1f),
                                )
                                // toInt truncates, so 0.999 shows as 99% and only exactly 1.0
                                // shows 100%.
                                Text(
                                    "${(progress * 100).toInt()}%",
                                    color = textColor.copy(alpha = 0.6f), fontSize = 11.sp,
                                )
                            }
                            // Dragging only moves the shown target; the release jumps.
                            Slider(
                                value = progress, onValueChange = { onDragProgress(it) },
                                onValueChangeFinished = {
                                    val target = kotlin.math.round(progress * (loaded.chapters.size - 1)).toInt()
                                        .coerceAtMost(loaded.chapters.lastIndex).coerceAtLeast(0)
                                    onDragProgress(null)
                                    jump(Position(target, 0))
                                },
                            )
                        }
                    }
                }
            }
        }
        // Lookup sheet for the selected text.
        lookup?.let { LookupSheet(
            store = store, lookup = it, onDismiss = { onLookup(null) },
        ) }
        // Sheets open only once the book has loaded; a sheet name with no branch shows nothing.
        if (content != null) {
            // These branches match only non-null strings, so the assertion on sheet below always
            // holds there.
            when (sheet) {
                "search", "contents", "bookmarks" -> ReaderContents(
                    content, position,
                    store.state.bookmarks.filter { it.bookID == book.id },
                    sheet!!, { onSheet(null) },
                    { jump(it) },
                )
                "appearance" -> ReaderSettings(store, dimAlpha to onDim, { onSheet(null) })
                "notes" -> ReaderPanel("\u672c\u4e66\u6458\u5f55", { onSheet(null) }, true) {
                    // Only this book's clips are listed; tapping one jumps to its chapter and
                    // paragraph.
                    store.state.clips.filter { it.bookID == book.id }.forEach { clip ->
                        Text(
                            clip.text, color = textColor,
                            modifier = Modifier.fillMaxWidth()
                                .clickable { jump(Position(clip.chapter, clip.paragraph)) }
                                .padding(vertical = 8.dp),
                        )
                    }
                }
                "more" -> ReaderMore(
                    book = book,
                    bookmarks = store.state.bookmarks.count { it.bookID == book.id },
                    clips = store.state.clips.count { it.bookID == book.id },
                    onDismiss = { onSheet(null) }, onTab = { onSheet(it) },
                )
            }
        }
    }
}
