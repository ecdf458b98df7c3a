/*
 * Shows a book as horizontally swiped pages around the reader's current chapter and reports what
 * is on screen. A background effect paginates that chapter and its neighbours with
 * ReaderPagination, wraps the result in a ReaderLayout and selects the page that holds the
 * position. Until a layout exists, a spinner or an error text is shown. Each new layout rebuilds
 * the pager: its settled page is reported through onVisible and turned back into a Position for
 * onPosition, while turnRequest changes and taps on the side margins turn pages.
 */
package com.dalberix.folio

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/**
 * position.chapter must index content.chapters. Otherwise getValue throws inside the layout
 * effect, and the failure only becomes visible as error text while no layout is loaded yet.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PagedReader(
    content: BookContent,
    position: Position,
    fontSize: Float,
    theme: String,
    options: ReaderPreferences,
    pauseLayout: Boolean,
    refresh: Int,
    turnRequest: Int,
    onPosition: (Position) -> Unit,
    onVisible: (ReaderPage, ReaderDocument, Int, Int) -> Unit,
    centerTap: () -> Unit,
    select: (ReaderPage, ReaderDocument, Int, Int, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    glosses: Map<String, String> = emptyMap(),
    menu: () -> Unit = {},
) {
    val density = LocalDensity.current
    // The layout is keyed by book id, so opening another book resets it to null and brings back
    // the spinner. Within one book the old layout stays on screen while a new one is computed.
    val layoutState = remember(content.metadata.id) { mutableStateOf<ReaderLayout?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // The effect reads the latest position through this without restarting on every paragraph or
    // offset change; only position.chapter is one of its keys.
    val currentPosition by rememberUpdatedState(position)
    BoxWithConstraints(modifier) {
        // The margin is subtracted once per side: a 400dp wide box with a 16dp margin leaves
        // 368dp, converted to pixels. The 24dp taken from the height matches the 12dp vertical
        // padding above and below each page.
        val textWidth = with(density) { (maxWidth - options.margin.dp * 2).roundToPx() }
        val textHeight = with(density) { (maxHeight - 24.dp).roundToPx() }
        val textSize = with(density) { fontSize.sp.toPx() }
        // A change to any key cancels the running pagination and starts a new one.
        LaunchedEffect(
            content.metadata.id,
            position.chapter,
            textWidth,
            textHeight,
            textSize,
            density.density,
            fontSize,
            options.layoutKey,
            pauseLayout,
            refresh,
        ) {
            // While paused or unsized, no work is done and any existing layout stays visible.
            if (pauseLayout || textWidth <= 0 || textHeight <= 0) return@LaunchedEffect
            try {
                val anchor = currentPosition
                val next = withContext(Dispatchers.Default) {
                    // Up to three chapters are laid out. At chapter 0 of five the window is 0..1,
                    // and at chapter 4 it is 3..4.
                    val first = (anchor.chapter - 1).coerceAtLeast(0)
                    val last = (anchor.chapter + 1).coerceAtMost(content.chapters.lastIndex)
                    val documents = (first..last).associateWith { index ->
                        ReaderDocument(index, content.chapters[index].paragraphs)
                    }
                    val pages = documents.values.flatMap { document ->
                        ReaderPagination.pages(
                            document,
                            textWidth,
                            textHeight,
                            textSize,
                            density.density,
                            options,
                        )
                    }
                    // The paragraph and offset are turned into one offset within the chapter's
                    // document, which pageFor uses to pick the starting page.
                    val absolute = documents.getValue(anchor.chapter)
                        .absolute(anchor.paragraph, anchor.offset)
                    ReaderLayout(
                        documents = documents,
                        pages = pages,
                        selected = ReaderPagination.pageFor(pages, anchor.chapter, absolute),
                        fontSize = fontSize,
                        options = options,
                    )
                }
                // If a key changed while pagination ran, this throws, so a stale layout is never
                // stored.
                ensureActive()
                // The reader may have moved during pagination, so the page is chosen again from
                // the newest position. If that position's chapter lies outside the computed
                // window, the result is dropped and the old layout stays.
                val source = currentPosition
                val document = next.documents[source.chapter] ?: return@LaunchedEffect
                layoutState.value = next.copy(
                    selected = ReaderPagination.pageFor(
                        next.pages,
                        source.chapter,
                        document.absolute(source.paragraph, source.offset),
                    ),
                )
                loadError.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Falls back to a fixed message when the exception has none.
                loadError.value = error.localizedMessage ?: "暂时无法分页"
            }
        }

        val loaded = layoutState.value
        if (loaded == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                val error = loadError.value
                if (error == null) CircularProgressIndicator()
                else Text(error, modifier = Modifier.padding(24.dp))
            }
            return@BoxWithConstraints
        }
        // A new layout object resets the pager, its callbacks and its effects. The pager then
        // starts at loaded.selected instead of keeping an index that pointed into the previous
        // page list.
        key(loaded) {
            val pager = rememberPagerState(loaded.selected) { loaded.pages.size }
            val onPositionState = rememberUpdatedState(onPosition)
            val onVisibleState = rememberUpdatedState(onVisible)
            // The page's place within its chapter is found by filtering the pages by chapter. With
            // pages in chapters [0,0,1,1,1], index 3 is reported as position 1 of 3.
            fun notifyVisible(index: Int, emitPosition: Boolean) {
                val page = loaded.pages[index]
                val document = loaded.documents.getValue(page.chapter)
                val chapterPages = loaded.pages.filter { it.chapter == page.chapter }
                onVisibleState.value(
                    page,
                    document,
                    chapterPages.indexOf(page),
                    chapterPages.size,
                )
                if (emitPosition) {
                    // page.start is converted back to a paragraph and offset, so the reported
                    // position is the start of the visible page.
                    val (paragraph, offset) = document.location(page.start)
                    onPositionState.value(Position(page.chapter, paragraph, offset = offset))
                }
            }
            LaunchedEffect(loaded) {
                // The first report leaves the position alone, so the exact position that produced
                // this layout is not snapped to a page start.
                notifyVisible(loaded.selected, false)
            }
            LaunchedEffect(pager) {
                // drop(1) skips the initial settled page, which the effect above already reported.
                // Only later settles emit a position, and one in another chapter changes
                // position.chapter and triggers repagination.
                snapshotFlow { pager.settledPage }
                    .distinctUntilChanged()
                    .drop(1)
                    .collect { index -> notifyVisible(index, true) }
            }
            // Every change of turnRequest turns at most one page, in the direction of the change.
            val previousRequested = remember { mutableIntStateOf(turnRequest) }
            LaunchedEffect(turnRequest) {
                // Only the direction of the change counts: going from 3 to 5 turns one page
                // forward, and going from 5 to 2 turns one page back.
                val delta = (turnRequest - previousRequested.intValue).coerceIn(-1, 1)
                // The value is stored before scrolling, so the next change is compared with it
                // even if this animation is cancelled.
                previousRequested.intValue = turnRequest
                if (delta != 0) {
                    pager.animateScrollToPage(
                        (pager.settledPage + delta).coerceIn(0, loaded.pages.lastIndex),
                    )
                }
            }
            val scope = rememberCoroutineScope()
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { index -> "${loaded.pages[index].chapter}:${loaded.pages[index].start}" },
            ) { index ->
                val page = loaded.pages[index]
                val document = loaded.documents.getValue(page.chapter)
                Row(
                    Modifier
                        .fillMaxSize()
                        .background(readerPaper(theme))
                        .padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The left margin goes back one page, stopping at 0. It responds to taps only
                    // when tapToTurn is on.
                    Box(
                        Modifier
                            .width(loaded.options.margin.dp)
                            .fillMaxHeight()
                            .clickable(enabled = options.tapToTurn) {
                                scope.launch {
                                    pager.animateScrollToPage((pager.settledPage - 1).coerceAtLeast(0))
                                }
                            },
                    )
                    // The text uses the layout's options with the current glosses swapped in.
                    // Selection offsets are passed on together with this page and its document.
                    ReaderText(
                        page.text,
                        loaded.fontSize,
                        theme,
                        loaded.options.copy(glosses = options.glosses),
                        Modifier.weight(1f).fillMaxHeight(),
                        centerTap,
                        glosses,
                        menu,
                    ) { start, end, wholeParagraph ->
                        select(page, document, start, end, wholeParagraph)
                    }
                    // The right margin goes forward one page, stopping at the last page.
                    Box(
                        Modifier
                            .width(loaded.options.margin.dp)
                            .fillMaxHeight()
                            .clickable(enabled = options.tapToTurn) {
                                scope.launch {
                                    pager.animateScrollToPage(
                                        (pager.settledPage + 1).coerceAtMost(loaded.pages.lastIndex),
                                    )
                                }
                            },
                    )
                }
            }
        }
    }
}
