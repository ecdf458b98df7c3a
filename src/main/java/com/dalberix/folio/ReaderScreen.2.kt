/*
 * Renders the reading screen for one book. It loads the book's content on the IO dispatcher and
 * shows a spinner, or a message with a way back, until content exists. It then stacks a top bar, a
 * gesture-handling reading area, and a footer with progress, chapter arrows and tools. Toasts and
 * the contents, notes and appearance panels are drawn as overlays on top. Position, slide and page
 * counters and the open-panel name are local state keyed to the book id, while preferences, theme,
 * bookmarks and toasts live in the store. Gestures, arrows, the slider and the panels all move the
 * reader by replacing the position.
 */
package com.dalberix.folio

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FormatQuote
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Subtitles
import androidx.compose.material.icons.outlined.TextFields
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun ReaderScreen(
    store: LibraryStore,
    book: Book,
    onClose: () -> Unit,
    onOpenDict: (String) -> Unit,
) {
    val preferences = store.state.preferences
    val theme = store.state.theme
    // Only the theme value "night" selects the dark palette; any other value falls back to the
    // paper colors.
    val background = if (theme == "night") FolioTokens.NightBg else FolioTokens.Paper
    val ink = if (theme == "night") FolioTokens.NightInk else FolioTokens.Ink
    val dark = theme == "night"
    // Rule color for the footer divider, picked by the same dark flag.
    val rule = if (dark) Color(0xFF352E28) else Color(0xFFE5DDCB)

    // Keyed to book.id, so showing another book drops the old content and starts again from the
    // loading state.
    var contentState by remember(book.id) { mutableStateOf<BookContent?>(null) }
    var loading by remember(book.id) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    // Reruns when the id or format changes; the loaded result replaces contentState before loading
    // is cleared, so a null result shows the failure view rather than the spinner.
    LaunchedEffect(book.id, book.format) {
        loading = true
        val loaded = withContext(Dispatchers.IO) { loadBookContent(book) }
        contentState = loaded
        loading = false
    }
    val content = contentState
    // Until content is present this branch shows either the spinner or the failure view, whose
    // button simply calls onClose.
    if (content == null) {
        Box(Modifier.fillMaxSize().background(background), contentAlignment = Alignment.Center) {
            if (loading) CircularProgressIndicator(strokeWidth = 2.dp, color = ink.copy(0.5f))
            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("无法打开这本书的内容", color = ink.copy(0.7f))
                Spacer(Modifier.height(12.dp))
                TextButton(onClick = onClose) { Text("返回书库") }
            }
        }
        // The early return skips every remember below while content is null, so the reader state
        // is first created only once content has loaded.
        return
    }

    // Restores the saved position with the chapter clamped to the last index, e.g. a saved chapter
    // 12 in a 10-chapter book becomes 9; with nothing saved it starts at Position(0).
    var position by remember(book.id) {
        val saved = store.lastPosition(book.id)
        mutableStateOf(saved?.let { Position(min(it.chapter, content.chapters.lastIndex), it.offset) } ?: Position(0))
    }
    var slideIndex by remember(book.id) { mutableIntStateOf(0) }
    var jumpSlide by remember(book.id) { mutableIntStateOf(0) }
    // pageIndex and pageCount arrive from ReaderBody through onPageInfo and are used only to
    // enable the arrow buttons.
    var pageIndex by remember(book.id) { mutableIntStateOf(0) }
    var pageCount by remember(book.id) { mutableIntStateOf(1) }
    // Name of the open overlay, one of contents, notes or appearance; the empty string means no
    // panel is shown.
    var panel by remember(book.id) { mutableStateOf("") }
    // value under the finger while the progress slider is dragged
    var dragProgress by remember { mutableStateOf<Float?>(null) }

    // Flattened once per loaded content and handed to ReaderBody with the chapters.
    val flat = remember(content) { flattenBlocks(content) }
    // Moves one chapter at a time: a positive direction goes to the start of the next chapter, a
    // negative one to the previous chapter with readToEnd set; zero, or a move past either end,
    // leaves the position unchanged.
    fun performNav(direction: Int) {
        if (direction != 0) {
            if (direction > 0 && position.chapter < content.chapters.lastIndex) position = Position(position.chapter + 1)
            else if (direction < 0 && position.chapter > 0) position = Position(position.chapter - 1, readToEnd = true)
        }
    }

    // Shared entry point for arrows and the slider: it is ignored while loading, resets jumpSlide
    // to 0, sets the position and closes any panel.
    fun jump(target: Position) {
        if (loading || contentState == null) return
        jumpSlide = 0
        position = target
        panel = ""
    }

    // Flips the glosses preference in the store; the tool row passes false so an open panel stays
    // open.
    fun toggleGlosses(closePanel: Boolean) {
        store.setPreference { it.glosses = !it.glosses }
        if (closePanel) panel = ""
    }

    // Reads the theme from the store at call time and switches between night and daylight.
    fun toggleNight() {
        store.setTheme(if (store.state.theme == "night") "daylight" else "night")
    }

    val title = content.chapters[position.chapter].title
    // While the slider is dragged its value wins; otherwise progress comes from the store.
    val shownProgress = dragProgress ?: store.progressFraction(book)

    Column(Modifier.fillMaxSize().background(background).windowInsetsPadding(WindowInsets.statusBars)) {
        // Close saves the chapter and progress under NonCancellable, so the write finishes even if
        // the scope is cancelled as the screen leaves, and only then calls onClose.
        ReaderTopBar(
            ink = ink, dark = dark, title = title,
            onClose = { scope.launch { withContext(NonCancellable) { store.setLastPosition(book.id, position.chapter, position.progress) }; onClose() } },
            onBookmark = { store.toggleBookmark(book.id, position.chapter) },
            onShare = { store.addToast("分享功能即将推出") },
        )
        // Keyed by mode, so the handler restarts when the mode changes; that also resets
        // lastTapAt.
        Box(Modifier.weight(1f).fillMaxWidth().pointerInput(preferences.mode) {
            // Kept outside awaitEachGesture so two separate gestures can be compared for a double
            // tap.
            var lastTapAt = 0L
            awaitEachGesture {
                val down = awaitFirstDown()
                val startX = down.position.x; val startY = down.position.y
                var lastPos = down.position
                var moved = false; var handledPinch = false
                var livePinch = false
                do {
                    // The Initial pass sees each event before ReaderBody below it does, without
                    // consuming it.
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val pressed = event.changes.count { it.pressed }
                    // Two or more pressed pointers count as a pinch for this event.
                    if (pressed >= 2) {
                        if (!livePinch) {
                            livePinch = true
                            handledPinch = true
                            // On the first multi-finger event the font size is rounded to one
                            // decimal, e.g. 1.234 becomes 1.2, and the gesture is marked as a
                            // pinch so no swipe or tap follows.
                            store.mutate { s ->
                                s.preferences = s.preferences.copy(fontSize = (s.preferences.fontSize * 10).roundToInt() / 10f)
                            }
                        }
                        // zoom: scale change since the previous event, relative to 1f
                        val delta = event.calculateZoom() - 1f
                        // Zoom changes within ±0.05 of the previous event are ignored; a delta of
                        // 0.2 adds 0.06 to the font size, always clamped to 0.8..1.8.
                        if (delta > 0.05f) {
                            store.mutate { s ->
                                s.preferences = s.preferences.copy(
                                    fontSize = (s.preferences.fontSize + delta * 0.3f).coerceIn(0.8f, 1.8f)
                                )
                            }
                            handledPinch = true
                        }
                        // Shrinking uses the same formula with a negative delta, e.g. -0.1
                        // subtracts 0.03.
                        if (delta < -0.05f) {
                            store.mutate { s ->
                                s.preferences = s.preferences.copy(
                                    fontSize = (s.preferences.fontSize + delta * 0.3f).coerceIn(0.8f, 1.8f)
                                )
                            }
                            handledPinch = true
                        }
                    } else {
                        // Back to one finger: a later second finger rounds the size again, while
                        // handledPinch stays set for the whole gesture.
                        livePinch = false
                        val p = event.changes.firstOrNull()
                        if (p != null) {
                            val pos = p.position
                            lastPos = pos
                            if (p.pressed) {
                                val dx = abs(pos.x - startX)
                                val dy = abs(pos.y - startY)
                                // Once the finger strays more than 10 px from the down point on
                                // either axis, the gesture stays a move even if it comes back.
                                if (!moved && (dx > 10f || dy > 10f)) moved = true
                            }
                        }
                    }
                } while (event.changes.any { it.pressed })
                // Any pinch ends the gesture with no swipe or tap handling.
                if (handledPinch) return@awaitEachGesture
                if (moved) {
                    // horizontal swipe
                    val travel = abs(lastPos.x - startX)
                    // A swipe needs horizontal travel above 12% of the width and vertical drift
                    // under 80 px, e.g. more than 129.6 px on a 1080 px area; other moves are
                    // dropped rather than treated as taps.
                    if (travel > size.width * 0.12f && abs(lastPos.y - startY) < 80f) {
                        // In slide mode a rightward swipe steps slideIndex back and a leftward one
                        // forward; other modes change chapter the same way.
                        if (preferences.mode == "slide") { if (lastPos.x > startX) slideIndex -= 1 else slideIndex += 1 }
                        else performNav(if (lastPos.x > startX) -1 else 1)
                    }
                    return@awaitEachGesture
                }
                // single tap
                val now = System.currentTimeMillis()
                // Taps less than 300 ms apart form a double tap; the first tap of the pair has
                // already run its single-tap action.
                val isDoubleTap = now - lastTapAt < 300
                lastTapAt = now
                // Horizontal tap position as a fraction of the reading area's width.
                val frac = lastPos.x / size.width
                // Toggles between two sizes: below 1.0 becomes 1.15, anything else becomes 0.9.
                if (isDoubleTap) {
                    // zoom toggle
                    store.mutate { s -> s.preferences = s.preferences.copy(fontSize = if (s.preferences.fontSize < 1.0f) 1.15f else 0.9f) }
                } else {
                    // The left 30% goes back, the right 30% goes forward, and the middle closes
                    // the open panel; e.g. x=200 of 1000 gives 0.2, a backward step.
                    if (frac < 0.3f) performNav(-1)
                    else if (frac > 0.7f) performNav(1)
                    else panel = "" // tap center closes the open panel
                }
            }
        }) {
            // ReaderBody writes position and slideIndex back directly, outside jump.
            ReaderBody(
                preferences = preferences, theme = theme, ink = ink, dark = dark,
                content = content, flat = flat, position = position, onPositionChange = { position = it },
                slideIndex = slideIndex, onSlideChange = { slideIndex = it },
                jumpSlide = jumpSlide,
                onPageInfo = { index, count -> pageIndex = index; pageCount = count },
                book = book, progress = store.progressFraction(book),
                onGloss = onOpenDict,
                bookmarks = store.getBookmarks(book.id),
                onToggleBookmark = { store.toggleBookmark(book.id, position.chapter) },
                onOpenNotes = { panel = "notes" },
                perfect = FolioTokens.Perfect,
            )
        }
        Column(Modifier.navigationBarsPadding()) {
            // title + progress; while the slider is dragged the title follows it
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 12.dp), verticalAlignment = Alignment.Top) {
                // While dragging, the title is the chapter that positionAt gives for the drag
                // value, so it previews where release will land.
                Text(
                    if (dragProgress != null) content.chapters[positionAt(content, shownProgress).chapter].title else title,
                    modifier = Modifier.weight(1f), color = ink.copy(.6f), fontSize = 12.sp, maxLines = 1,
                )
                // Shown as a whole percentage, e.g. 0.456 displays 46%.
                Text("${(shownProgress * 100).roundToInt()}%", color = ink.copy(.6f), fontSize = 12.sp)
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // In slide mode this steps slideIndex back; otherwise it jumps to the start of the
                // previous chapter.
                IconButton(
                    enabled = position.chapter > 0 || pageIndex > 0,
                    onClick = {
                        if (preferences.mode == "slide") slideIndex -= 1
                        else if (position.chapter > 0) jump(Position(position.chapter - 1))
                    },
                ) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, contentDescription = "上一章")
                }
                // Dragging only updates dragProgress; on release the drag value is mapped with
                // positionAt and jumped to, then cleared so the store's progress shows again.
                ThinSlider(
                    shownProgress, { dragProgress = it },
                    Modifier.weight(1f).semantics { contentDescription = "全书进度" },
                    onValueChangeFinished = {
                        val drag = dragProgress
                        if (drag != null) jump(positionAt(content, drag))
                        dragProgress = null
                    },
                    trackColor = ink.copy(0.15f),
                )
                // Also enabled on the last chapter in slide mode while pages remain after
                // pageIndex.
                IconButton(
                    enabled = position.chapter < content.chapters.lastIndex || (preferences.mode == "slide" && pageIndex < pageCount - 1),
                    onClick = {
                        if (preferences.mode == "slide") slideIndex += 1
                        else if (position.chapter < content.chapters.lastIndex) jump(Position(position.chapter + 1))
                    },
                ) {
                    Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = "下一章")
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = rule)
            // tools
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Each tool takes an equal share of the row; three open panels and two toggle
                // store settings.
                ReaderTool("目录", Icons.AutoMirrored.Outlined.List, Modifier.weight(1f)) { panel = "contents" }
                ReaderTool("本书摘录", Icons.Outlined.FormatQuote, Modifier.weight(1f)) { panel = "notes" }
                // Label follows the current glosses preference.
                ReaderTool(if (preferences.glosses) "隐藏释义" else "显示释义", Icons.Outlined.Subtitles, Modifier.weight(1f)) { toggleGlosses(false) }
                ReaderTool(
                    if (theme == "night") "日间" else "夜间",
                    if (theme == "night") Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                    Modifier.weight(1f),
                ) { toggleNight() }
                ReaderTool("Aa", Icons.Outlined.TextFields, Modifier.weight(1f)) { panel = "appearance" }
            }
        }
    }

    // toast overlay
    val toast = store.state.toast
    // The trailing Spacer pushes the toast to the top, just below the status bar.
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp).windowInsetsPadding(WindowInsets.statusBars)) {
        // AnimatedVisibility keeps drawing during the fade-out after toast has become null, hence
        // the empty-string fallback.
        AnimatedVisibility(toast != null, enter = fadeIn(), exit = fadeOut()) {
            Surface(Modifier.padding(top = 12.dp), shape = RoundedCornerShape(12.dp), color = Color.Black.copy(0.75f)) {
                Text(toast ?: "", Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.weight(1f))
    }

    // side panels & sheets
    Box(Modifier.fillMaxSize()) {
        // contents panel
        AnimatedVisibility(panel == "contents", enter = fadeIn(), exit = fadeOut()) {
            // Picking a chapter sets the position directly to that chapter's start and closes the
            // panel.
            ContentsPanel(content = content, position = position, ink = ink,
                onChapter = { position = Position(it); panel = "" },
                onClose = { panel = "" }, theme = theme)
        }
        // notes panel
        AnimatedVisibility(panel == "notes", enter = fadeIn(), exit = fadeOut()) {
            // Jumping uses the bookmark's index as a chapter; delete calls toggleBookmark for that
            // bookmark's chapter.
            NotesPanel(bookmarks = store.getBookmarks(book.id), content = content, ink = ink,
                onJump = { position = Position(it); panel = "" },
                onDelete = { store.toggleBookmark(book.id, it.chapter) },
                onClose = { panel = "" })
        }
        // appearance drawer
        AnimatedVisibility(panel == "appearance", enter = fadeIn(), exit = fadeOut()) {
            // The drawer changes settings through the store itself and clears panel when closed.
            AppearanceDrawer(store = store, dark = theme == "night") { panel = "" }
        }
    }
}
