/*
 * Shows one book for reading: it loads the book's content, clamps the saved position into range,
 * and passes reading state and callbacks to ReaderScreenBody. State remembered with book.id as a
 * key resets when the book changes, while the other state carries over. Position changes go
 * through the local save, and effects call store.flush every five seconds while the screen is
 * resumed and active, and again on dispose. Window flags and system-bar appearance are changed by
 * effects whose disposal restores or re-shows them.
 */
package com.dalberix.folio

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun ReaderScreen(store: LibraryStore, book: Book, close: () -> Unit) {
    // Null until loading succeeds. It stays null when loading fails, and error is set instead.
    val content = remember(book.id) { mutableStateOf<BookContent?>(null) }
    // Starts from the store's saved position for this book, or a default Position() when none is
    // stored.
    val position = remember(book.id) { mutableStateOf(store.state.positions[book.id] ?: Position()) }
    val lookup = remember { mutableStateOf<Lookup?>(null) }
    // The open sheet; handleBack and jump close it.
    val sheet = remember { mutableStateOf<String?>(null) }
    val chrome = remember { mutableStateOf(false) }
    // Changes on every jump, so the text re-picks its page or list item from the position.
    val jumps = remember(book.id) { mutableIntStateOf(0) }
    // Both reset with each book. pageTotal starts at 1, so a total is never zero before the body
    // reports the real page info.
    var pageIndex by remember(book.id) { mutableIntStateOf(0) }
    var pageTotal by remember(book.id) { mutableIntStateOf(1) }
    var error by remember { mutableStateOf<String?>(null) }
    var dim by remember { mutableFloatStateOf(0f) }
    var dragProgress by remember { mutableStateOf<Float?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val reader = store.state.reader
    val ink = readerInk(store.state.theme)
    val paper = readerPaper(store.state.theme)
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = LocalContext.current as? Activity
    // True only with no lookup, no sheet and loaded content. rememberUpdatedState lets the
    // long-running coroutines below read the latest value without restarting.
    val active = rememberUpdatedState(lookup.value == null && sheet.value == null && content.value != null)
    // Keyed on the message, so a new text restarts the 1400 ms countdown before it clears. Posting
    // an identical string while it is showing does not restart it.
    LaunchedEffect(notice.value) { if (notice.value != null) { delay(1400); notice.value = null } }
    // Back closes the innermost layer first: the sheet, then the chrome. Only then does it save
    // and leave.
    BackHandler { handleBack(store, close, sheet, chrome) }
    // Always updates the in-memory position, but persists only once content is loaded. The inner
    // call has five arguments, so it resolves to the top-level save rather than recursing.
    fun save(value: Position) {
        position.value = value
        content.value?.let { save(store, book, position, content, value) }
    }
    LaunchedEffect(book.id) {
        try {
            val loaded = store.content(book)
            var position = position.value
            // Clamps a stale position, e.g. chapter 7 in a book with chapters 0–4 becomes 4. The
            // paragraph is then clamped to that chapter's own last index. An empty list gives
            // lastIndex -1, so coerceIn throws and the catch below handles it.
            val chapter = position.chapter.coerceIn(0, loaded.chapters.lastIndex)
            position = position.copy(chapter = chapter, paragraph = position.paragraph.coerceIn(0, loaded.chapters[chapter].paragraphs.lastIndex))
            // Set before save(position) because the local save persists only when content is
            // non-null.
            content.value = loaded
            save(position)
        } catch (e: Exception) {
            // localizedMessage may be null, which leaves error null even though loading failed.
            error = e.localizedMessage
        }
    }
    LaunchedEffect(lifecycleOwner, book.id) {
        // The block is cancelled whenever the lifecycle drops below RESUMED and restarts on
        // resume, so both the timer and the flush loop stop while the screen is paused.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Reading time is credited only while the reader is resumed and active.
            launch { readingTimer(store, active) }
            while (isActive) {
                delay(5_000)
                // The loop still wakes every five seconds, but it flushes only while active.
                if (active.value) store.flush()
            }
        }
    }
    // Runs when the screen leaves or the book changes, so state is saved in both cases.
    DisposableEffect(book.id) { onDispose { store.flush() } }
    // 阅读期间按设置保持屏幕常亮（FLAG_KEEP_SCREEN_ON），离开界面时恢复原先的状态。
    val window = activity?.window
    // Records whether FLAG_KEEP_SCREEN_ON was already set and puts that state back on dispose.
    // When keepAwake changes, the old effect restores the prior state before the new one applies.
    DisposableEffect(window, reader.keepAwake) { val before = window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)?.let { it != 0 } ?: false; if (reader.keepAwake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); onDispose { if (before) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
    // 系统栏图标随 app 主题走:夜间用浅色图标(底栏也吃同一布尔),其余主题用深色图标。
    val theme = store.state.theme
    DisposableEffect(window, theme) {
        // Without an Activity the controller is null, so every step here and in onDispose does
        // nothing.
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Remembered so disposal puts back whatever appearance the window had before this screen
        // changed it.
        val previousStatus = controller?.isAppearanceLightStatusBars
        val previousNav = controller?.isAppearanceLightNavigationBars
        controller?.isAppearanceLightStatusBars = store.state.theme != "night"
        controller?.isAppearanceLightNavigationBars = store.state.theme != "night"
        onDispose {
            previousStatus?.let { controller?.isAppearanceLightStatusBars = it }
            previousNav?.let { controller?.isAppearanceLightNavigationBars = it }
        }
    }
    // 沉浸：面板全收时贴边隐藏系统栏，从边缘滑动可临时唤出。
    DisposableEffect(window, sheet.value, lookup.value) {
        // Bars are hidden only while no sheet or lookup is open. Disposal always
        // shows them again, so leaving the screen never leaves them hidden.
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // Set on every run, so bars hidden by the immersive branch can be pulled back briefly by
        // an edge swipe.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val immersive = sheet.value == null && lookup.value == null
        if (immersive) controller?.hide(WindowInsetsCompat.Type.systemBars()) else controller?.show(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    // Recomputed on each recomposition by scanning every bookmark against the current position.
    val bookmarked = store.state.bookmarks.any { it.matches(book.id, position.value) }
    ReaderColors(store.state.theme) {
        // In "slide" mode jumpCount stays 0, while refresh still follows each jump. onCurrentPage
        // ignores its arguments. onExit flushes before calling close.
        ReaderScreenBody(
            paper, ink, book, reader, store, position.value, content.value,
            onExit = { store.flush(); close() }, showChrome = chrome.value, onShowChrome = { chrome.value = it }, toggleChrome = { toggleChrome(chrome) },
            sheet = sheet.value, onSheet = { sheet.value = it },
            // A jump re-cuts the pages around the new position; nothing else asks for a page turn.
            refresh = jumps.intValue, jumpCount = if (reader.mode == "slide") 0 else jumps.intValue,
            onCurrentPage = { _, _ -> },
            pageIndex = pageIndex, pageTotal = pageTotal, onPageInfo = { index, total -> pageIndex = index; pageTotal = total },
            lookup = lookup.value, onLookup = { lookup.value = it },
            message = notice.value, loadFailure = error,
            dimAlpha = dim, onDim = { dim = it },
            dragProgress = dragProgress, onDragProgress = { dragProgress = it },
            save = { save(store, book, position, content, it) },
            jump = { jump(store, book, position, content, jumps, chrome, sheet, it) },
            paragraphLookup = { index, chapter -> paragraphLookup(book, position, content, lookup, index, chapter) },
            toggleGlosses = { toggleGlosses(store, notice, it) },
            progressOf = ::progressOf,
            topBar = { ReaderTopBar(book, ink, ink.copy(alpha = 0.08f), content, position, bookmarked, store, sheet, close) },
            nextChapter = { content.value?.let { NextChapterButton(it, position, store, book, content, jumps, chrome, sheet) { store.flush(); close() } } },
        )
    }
}
