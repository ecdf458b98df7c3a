/*
 * Builds the reading screen and the plain functions that change its state. The helpers at the top
 * take the screen's MutableState holders and the LibraryStore and write to both: save records a
 * position and its progress fraction, jump saves and then closes the chrome and sheet, and
 * bookmark and toggleGlosses rewrite the store state. ReaderScreenBody draws either a paged reader
 * or a scrolling list of the current chapter, with the chrome, slider, lookup sheet and side
 * sheets layered on top. It reports changes only through callbacks, so its owner must wire them to
 * the helpers. NextChapterButton and ReaderTopBar are the slots it takes for the chapter end and
 * the top bar.
 */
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsIgnoringVisibility
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.BookmarkBorder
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
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

// Reading progress as a fraction of all paragraphs in the book, counting the
// offset inside the current paragraph as part of a paragraph.
internal fun progressOf(position: Position, content: BookContent): Float {
    // Counts every paragraph in the book; the final division clamps this to at least 1.
    val total = content.chapters.sumOf { it.paragraphs.size }
    // Example: with chapters of 4 and 6 paragraphs, chapter 1 and paragraph 2 give before = 4 + 2
    // = 6.
    val before = content.chapters.take(position.chapter).sumOf { it.paragraphs.size } + position.paragraph
    // The length is clamped to at least 1, so an empty paragraph cannot cause a division by zero.
    // With offset 10 in a 40-character paragraph, 0.25 is added, which gives (6 + 0.25) / 10 =
    // 0.625.
    val length = content.chapters[position.chapter].paragraphs[position.paragraph].length.coerceAtLeast(1)
    return (before + position.offset.toFloat() / length) / total.coerceAtLeast(1)
}

// Save the reading position in the UI state and in the store, together with the
// progress fraction when the content is loaded.
fun save(store: LibraryStore, book: Book, state: MutableState<Position>,
             content: MutableState<BookContent?>, position: Position) {
    // The UI state is updated first, so the screen moves even if the store write takes time.
    state.value = position
    // When the content is not loaded yet, the progress argument is null, and only chapter,
    // paragraph, completed and offset are sent.
    store.position(
        book.id, position.chapter, position.paragraph, position.completed,
        position.offset, content.value?.let { progressOf(position, it) })
}

// Flip the gloss setting; when asked, tell the user what changed.
fun toggleGlosses(store: LibraryStore, notice: MutableState<String?>,
                      announce: Boolean) {
    // The old value is read before the update, so the announcement below describes the new state:
    // true here means glosses are now hidden.
    val showGlosses = store.state.reader.glosses
    store.update(
        store.state.copy(
            reader = store.state.reader.copy(glosses = !showGlosses)
        )
    )
    // Only the announce path writes a notice; a silent toggle leaves any current notice as it is.
    if (announce) {
        // When glosses are turned on, an extra hint is added only if store.glosses is empty.
        notice.value = if (showGlosses) {
            "已隐藏释义"
        } else if (store.glosses.isEmpty()) {
            "已显示释义 · 查过的词会标在正文下"
        } else "已显示释义"
    }
}

// Switch to the night theme, remembering the previous theme to switch back to.
private fun toggleNight(store: LibraryStore, previous: MutableState<String>) {
    // When the theme is already night, the theme saved in previous is restored.
    if (store.state.theme == "night") {
        store.update(store.state.copy(theme = previous.value))
    } else {
        // The current theme is saved before it is overwritten, so the next toggle can return to
        // it.
        previous.value = store.state.theme
        store.update(store.state.copy(theme = "night"))
    }
}

/**
 * Moves the reader to a new position. It saves the position, increments jumps so that keyed reader
 * content is rebuilt at the new place, hides the chrome and closes any open sheet.
 */
fun jump(store: LibraryStore, book: Book, state: MutableState<Position>,
             content: MutableState<BookContent?>, jumps: MutableIntState,
             chrome: MutableState<Boolean>, sheet: MutableState<String?>,
             position: Position) {
    // Saving first updates the position state before the jump counter changes, so the rebuilt
    // content reads the new position.
    save(store, book, state, content, position)
    // ReaderScreenBody keys the scrolling list on this count, so a jump inside the same chapter
    // still recreates the list state at the new paragraph.
    jumps.intValue += 1
    chrome.value = false
    sheet.value = null
}

// Show or hide the reader chrome.
fun toggleChrome(state: MutableState<Boolean>) {
    // The flag is inverted, so two calls in a row leave the chrome as it was.
    state.value = !state.value
}

// Open a lookup for a whole paragraph; the chapter defaults to the current one.
fun paragraphLookup(
    book: Book, state: MutableState<Position>, content: MutableState<BookContent?>,
    lookup: MutableState<Lookup?>, index: Int, chapter: Int = state.value.chapter
) {
    // Returns without changing the lookup while the content is null. The chapter default is taken
    // from state when the call is made.
    val text = content.value?.chapters?.get(chapter)?.paragraphs?.get(index) ?: return
    // The paragraph text is passed as both the selected text and the context text, because the
    // whole paragraph is looked up.
    lookup.value = Lookup(text, text, book, chapter, index)
}

// Back first closes the sheet, then hides the chrome, and only then
// flushes the store and leaves the reader.
fun handleBack(
    store: LibraryStore, back: () -> Unit,
    sheet: MutableState<String?>, chrome: MutableState<Boolean>
) {
    // Each back press undoes one layer: an open sheet, then visible chrome. Only a third press,
    // with neither shown, leaves the reader.
    if (sheet.value != null) sheet.value = null
    else if (chrome.value) chrome.value = false
    else {
        // The store is flushed before back(), so the latest position is written before the screen
        // goes away.
        store.flush()
        back()
    }
}

// Remove the bookmark at the current position, or add one in front with a short
// preview of the paragraph text from the current offset.
fun bookmark(
    store: LibraryStore, marked: Boolean, book: Book,
    content: MutableState<BookContent?>, state: MutableState<Position>
) {
    // The marked flag comes from the caller and decides between removing and adding. This function
    // does not check for an existing bookmark itself.
    val bookmarks = store.state.bookmarks
    // While the content is not loaded, the text is empty, so a new bookmark gets an empty excerpt.
    val here = content.value?.chapters?.get(state.value.chapter)?.paragraphs?.get(state.value.paragraph).orEmpty()
    // Removal drops every bookmark that matches this book and position. Addition puts the new
    // bookmark at the front, so the list stays newest first.
    store.update(store.state.copy(
        bookmarks = if (marked) bookmarks.filterNot { it.matches(book.id, state.value) }
        else listOf(
            Bookmark(
                bookID = book.id,
                chapter = state.value.chapter,
                paragraph = state.value.paragraph,
                offset = state.value.offset,
                excerpt = here.drop(state.value.offset).take(150),
            )
        ) + bookmarks
    ))
}

// Fixed height of the footer row under the text.
private val ReaderFooterHeight = 34.dp

/**
 * Draws the reader screen from its parameters and sends every change back through callbacks. The
 * base Column holds the chapter title strip, the reading area and the footer. A dimming mask, a
 * centred message, the chrome, the lookup sheet and the active side sheet are stacked above it, in
 * that order, inside one Box.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun ReaderScreenBody(
    background: Color, textColor: Color, book: Book,
    settings: ReaderPreferences, store: LibraryStore,
    position: Position, content: BookContent?,
    onExit: () -> Unit, showChrome: Boolean, onShowChrome: (Boolean) -> Unit, toggleChrome: () -> Unit,
    sheet: String?, onSheet: (String?) -> Unit,
    refresh: Int, jumpCount: Int,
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
    topBar: @Composable () -> Unit, nextChapter: @Composable () -> Unit,
) {
    // The outer Box lets the mask, message and chrome overlay the text column instead of being
    // placed below it.
    Box(modifier = Modifier.fillMaxSize().background(background), contentAlignment = Alignment.TopStart) {
        // The system bar insets are applied whether or not the bars are currently visible, so the
        // text does not shift when they appear.
        Column(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // Chapter title strip above the page; tapping it toggles the chrome.
            val chapterTitle = content?.chapters?.get(position.chapter)?.title ?: book.title
            // The title falls back to the book title until the content is loaded.
            Text(
                text = chapterTitle, color = textColor.copy(alpha = 0.5f), fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth()
                    .clickable { toggleChrome() }
                    .padding(horizontal = settings.margin.dp, vertical = 10.dp),
            )
            // The elvis branch further down runs only when content is null, because this lambda
            // ends with a Row call that returns Unit.
            content?.let { loadedContent ->
                // slide = paged reader; otherwise a scrolling list of the
                // chapter's paragraphs.
                if (settings.mode == "slide") {
                // The arguments are positional. A new page saves its position and hides the
                // chrome, a page change reports the page and its index, a tap toggles the chrome,
                // and a selection opens a lookup.
                PagedReader(
                    loadedContent, position, store.state.fontSize,
                    store.state.theme, settings, sheet == "appearance",
                    refresh, jumpCount,
                    { save(it); onShowChrome(false) },
                    { page, document, index, total ->
                        onCurrentPage(page, document)
                        // The page index and page total go up to the owner, which passes them back
                        // in as pageIndex and pageTotal for the footer label.
                        onPageInfo(index, total)
                    },
                    { toggleChrome() },
                    { page, document, start, end, wholeParagraph ->
                        val paragraph = document.location(page.start + start).first
                        // A double tap looks up the whole paragraph; otherwise only the selected
                        // characters are used, which needs start <= end within page.text.
                        if (wholeParagraph) {
                            // The paragraph index comes from document.location at the page's start
                            // plus the selection start, so it is absolute within the chapter
                            // document.
                            paragraphLookup(paragraph, page.chapter)
                        } else {
                            // Selection offsets are relative to page.text. The context is the full
                            // paragraph from the document.
                            onLookup(Lookup(page.text.substring(start, end), document.paragraphs[paragraph], book, page.chapter, paragraph))
                        }
                    },
                    Modifier.weight(1f).fillMaxWidth().testTag("readerText"),
                    store.glosses,
                    { toggleGlosses(true) },
                )
            } else {
                // A change of chapter or of jumpCount rebuilds this block, so
                // rememberLazyListState starts again at position.paragraph; otherwise it would
                // keep its old scroll.
                key(position.chapter, jumpCount) {
                    // Reading the chapter by index assumes that position.chapter lies within the
                    // loaded chapters.
                    val chapter = loadedContent.chapters[position.chapter]
                    val listState = rememberLazyListState(position.paragraph)
                    // Each change of the first visible item saves the position as a paragraph
                    // index. The size check skips the trailing next-chapter item, whose index
                    // equals paragraphs.size.
                    LaunchedEffect(listState) {
                        snapshotFlow { listState.firstVisibleItemIndex }.collect { index ->
                            if (index < chapter.paragraphs.size) save(Position(position.chapter, index))
                        }
                    }
                    // Any scroll that starts hides the chrome; the end of a scroll does nothing.
                    LaunchedEffect(listState) {
                        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
                            if (scrolling) onShowChrome(false)
                        }
                    }
                    // Margin and paragraph spacing come from the settings, so a change to them
                    // re-lays the list without changing its scroll state.
                    LazyColumn(
                        state = listState, modifier = Modifier.weight(1f).testTag("readerText"),
                        contentPadding = PaddingValues(horizontal = settings.margin.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(settings.paragraphSpacing.dp),
                    ) {
                        // A tap toggles the chrome, and a long press looks up the whole paragraph
                        // at this list index.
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
                        // The last chapter's button marks the book finished before leaving.
                        item { nextChapter() }
                    }
                }
            }
            // Chapter / page progress, bottom-right.
            val progressLabel = if (settings.mode == "slide") {
                "\u7b2c ${position.chapter + 1} \u7ae0 \u00b7 ${pageIndex + 1} / $pageTotal \u9875"
            } else "\u7b2c ${position.chapter + 1} / ${loadedContent.chapters.size} \u7ae0"
            // In slide mode the label shows the chapter and a one-based page out of pageTotal;
            // otherwise it shows the chapter out of the chapter count.
            Row(
                modifier = Modifier.fillMaxWidth().height(ReaderFooterHeight).padding(horizontal = settings.margin.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted spacer pushes the label to the right edge of the row.
                Spacer(modifier = Modifier.weight(1f))
                // When showProgress is off, the row keeps its fixed height and stays empty, so the
                // text area does not change size.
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
        // The message is drawn with the colours swapped, using the background as text on a pill in
        // the text colour, so it stands out in any theme.
        message?.let { text ->
            Text(
                text, color = background, fontSize = 14.sp,
                modifier = Modifier.align(Alignment.Center)
                    .background(textColor.copy(alpha = 0.85f), CircleShape)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
            )
        }
        // The chrome is drawn after the mask, so it stays at full brightness while the page is
        // dimmed.
        if (showChrome) {
            // Hairline in the text colour.
            val hairline = textColor.copy(alpha = 0.08f)
            // The bars use the theme surface colour rather than the page background.
            val chromeScrim = MaterialTheme.colorScheme.surface
            // topBar is a slot, so the caller supplies its content, such as ReaderTopBar.
            Surface(color = chromeScrim, modifier = Modifier.align(Alignment.TopCenter)) {
                // The top bar: back, title, bookmark and the more sheet.
                topBar()
            }
            // Only open with a loaded book.
            content?.let { loaded ->
                // While the slider is dragged, show the drag target.
                val progress = dragProgress ?: progressOf(position, loaded)
                // Built the same way as the footer label, but from the loaded content in this
                // scope.
                val progressLabel = if (settings.mode == "slide") {
                    "\u7b2c ${position.chapter + 1} \u7ae0 \u00b7 ${pageIndex + 1} / $pageTotal \u9875"
                } else "\u7b2c ${position.chapter + 1} / ${loaded.chapters.size} \u7ae0"
                // The bottom bar is shown only when the content is loaded, because the progress
                // needs it.
                Surface(color = chromeScrim, modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // The hairline separates the bar from the text behind it.
                        HorizontalDivider(color = hairline)
                        // The inset padding keeps the slider above the navigation bar.
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .windowInsetsPadding(WindowInsets.systemBarsIgnoringVisibility)
                                .padding(start = 12.dp, end = 12.dp, top = 2.dp, bottom = 4.dp),
                        ) {
                            // The label takes the free width; the percentage keeps its own width.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Kept to one line, so a long label cannot push the percentage out
                                // of the row.
                                Text(
                                    progressLabel, color = textColor, fontSize = 12.sp, maxLines = 1,
                                    modifier = Modifier.weight(1f),
                                )
                                // The percentage is truncated, not rounded, so 0.625 is shown as
                                // 62%.
                                Text(
                                    "${(progress * 100).toInt()}%",
                                    color = textColor.copy(alpha = 0.6f), fontSize = 11.sp,
                                )
                            }
                            // Dragging only moves the shown target; the release jumps.
                            // A set through semantics (accessibility) calls both callbacks before any
                            // recomposition, so the release reads the value last set, not the composed one.
                            val set = remember { mutableStateOf<Float?>(null) }
                            // On release, the target is mapped to a chapter only. For example, 10
                            // chapters at 0.37 give round(0.37 * 9) = 3, and the jump goes to the
                            // start of chapter index 3. A clamp keeps the result within 0 and
                            // lastIndex.
                            Slider(
                                value = progress, onValueChange = { set.value = it; onDragProgress(it) },
                                onValueChangeFinished = {
                                    val target = kotlin.math.round((set.value ?: progress) * (loaded.chapters.size - 1)).toInt()
                                        .coerceAtMost(loaded.chapters.lastIndex).coerceAtLeast(0)
                                    set.value = null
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
            store = store, lookup = it, close = { onLookup(null) },
        ) }
        // All side sheets need loaded content, so a sheet chosen before loading opens once the
        // content arrives.
        if (content != null) {
            // Inside the first branch sheet is one of three strings, so sheet!! cannot fail there.
            // Any value without a branch draws nothing.
            when (sheet) {
                "search", "contents", "bookmarks" -> ReaderContents(
                    content, position,
                    store.state.bookmarks.filter { it.bookID == book.id },
                    sheet!!, { onSheet(null) },
                    { jump(it) },
                )
                "appearance" -> ReaderSettings(store, dimAlpha to onDim, { onSheet(null) })
                "notes" -> ReaderPanel("\u672c\u4e66\u6458\u5f55", { onSheet(null) }, true) {
                    // Only this book's clips are listed, and tapping one jumps to its chapter and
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
                    bookmarkCount = store.state.bookmarks.count { it.bookID == book.id },
                    noteCount = store.state.clips.count { it.bookID == book.id },
                    dismiss = { onSheet(null) }, open = { onSheet(it) },
                )
            }
        }
    }
}

/** 「读下一章」按钮；已是最后一章时标记读完并返回书架。 */
@Composable
internal fun NextChapterButton(
    content: BookContent,
    positionState: MutableState<Position>,
    store: LibraryStore,
    book: Book,
    contentState: MutableState<BookContent?>,
    jumpsState: MutableIntState,
    chromeState: MutableState<Boolean>,
    panelState: MutableState<String?>,
    onFinished: () -> Unit,
) {
    // The button reads the position state when it is clicked, so it acts on the chapter shown at
    // that moment.
    TextButton(
        onClick = {
            if (positionState.value.chapter < content.chapters.lastIndex) {
                // Before the last chapter, it jumps to the next chapter, which also hides the
                // chrome and closes any sheet.
                jump(store, book, positionState, contentState, jumpsState, chromeState, panelState, Position(positionState.value.chapter + 1))
            } else {
                // In the last chapter, the current position is saved with completed set to true
                // before onFinished runs, so the finished state is stored before leaving.
                save(store, book, positionState, contentState, positionState.value.copy(completed = true))
                onFinished()
            }
        },
    ) {
        // The label uses the same test as the click handler, so the button text and its action
        // always agree.
        Text(
            if (positionState.value.chapter < content.chapters.lastIndex) "读下一章" else "读完了，回到书架",
        )
    }
}

/** 翻页器顶部工具栏 */
@Composable
internal fun ReaderTopBar(
    book: Book,
    fg: Color,
    dividerColor: Color,
    contentState: MutableState<BookContent?>,
    positionState: MutableState<Position>,
    bookmarked: Boolean,
    store: LibraryStore,
    panelState: MutableState<String?>,
    onBack: () -> Unit,
) {
    // The status bar padding keeps the toolbar below the status bar when it is drawn as an
    // overlay.
    Column(Modifier.statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The store is flushed before onBack, matching handleBack's last step, so the latest
            // position is written.
            IconButton(onClick = { store.flush(); onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
            }
            // The weighted column lets the title and chapter take the free space between the icon
            // buttons.
            Column(Modifier.weight(1f)) {
                Text(
                    book.displayTitle, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1,
                )
                // The chapter line appears only once the content is loaded.
                contentState.value?.let { content ->
                    Text(
                        content.chapters[positionState.value.chapter].title,
                        color = fg.copy(alpha = 0.55f), fontSize = 11.sp, maxLines = 1,
                    )
                }
            }
            // Disabled until the content loads, because bookmark takes its excerpt from the loaded
            // text.
            IconButton(
                onClick = { bookmark(store, bookmarked, book, contentState, positionState) },
                enabled = contentState.value != null,
            ) {
                // The content description names the action a tap would take, removing or adding.
                Icon(
                    if (bookmarked) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    if (bookmarked) "移除书签" else "添加书签",
                    tint = if (bookmarked) Accent else fg,
                )
            }
            // Opening "more" sets the panel state, which ReaderScreenBody shows as its ReaderMore
            // sheet.
            IconButton(
                onClick = { panelState.value = "more" },
                enabled = contentState.value != null,
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = "更多")
            }
        }
        // The thin divider separates the bar from the text.
        HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    }
}
/**
 * Each of these extensions writes its argument into the receiver's value, intValue or floatValue,
 * accepting only non-null values even when the state type is nullable.
 */
private fun MutableState<BookContent?>.setBookContent(value: BookContent) { this.value = value }
private fun MutableState<Position?>.setPosition(value: Position) { this.value = value }
internal fun MutableState<Lookup?>.setLookup(value: Lookup) { this.value = value }
private fun MutableState<String?>.setText(value: String) { this.value = value }
private fun MutableIntState.setChapterIndex(value: Int) { this.intValue = value }
private fun MutableIntState.setSlideIndex(value: Int) { this.intValue = value }
private fun MutableState<Pair<ReaderPage, ReaderDocument?>>.setPagePair(value: Pair<ReaderPage, ReaderDocument?>) { this.value = value }
private fun MutableIntState.setPageCount(value: Int) { this.intValue = value }
private fun MutableIntState.setCurrentPage(value: Int) { this.intValue = value }
private fun MutableState<String?>.setTitle(value: String) { this.value = value }
private fun MutableFloatState.setProgress(value: Float) { this.floatValue = value }
private fun MutableState<String>.setSearchQuery(value: String) { this.value = value }
private fun MutableState<Float>.setScale(value: Float) { this.value = value }
private fun MutableState<String?>.setStatus(value: String) { this.value = value }
/**
 * Returns the current value; when called during composition, the caller is recomposed when the
 * value changes.
 */
internal fun State<Boolean>.isEnabled(): Boolean { return this.value }
