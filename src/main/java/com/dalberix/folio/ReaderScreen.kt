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

@Composable
fun ReaderScreen(store: LibraryStore, book: Book, close: () -> Unit) {
    var content by remember(book.id) { mutableStateOf<BookContent?>(null) }
    var position by remember(book.id) { mutableStateOf(store.state.positions[book.id] ?: Position()) }
    var lookup by remember { mutableStateOf<Lookup?>(null) }
    var overlay by remember { mutableStateOf<String?>(null) }
    var settings by remember { mutableStateOf(false) }
    var fontSize by remember { mutableIntStateOf(0) }
    var linePadding by remember { mutableIntStateOf(0) }
    var font by remember { mutableStateOf<String?>(null) }
    var synthDelta by remember { mutableIntStateOf(0) }
    var synthRate by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var scrollFraction by remember(book.id) { mutableFloatStateOf(0f) }
    // Playback starts from the app theme, but "night" maps to "paper".
    var playbackTheme by remember { mutableStateOf(store.state.theme.takeUnless { it == "night" } ?: "paper") }
    var switchToDark by remember { mutableStateOf<Boolean?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    val reader = store.state.reader
    val ink = readerInk(store.state.theme)
    val paper = readerPaper(store.state.theme)
    val lifecycleOwner = LocalLifecycleOwner.current
    val activity = LocalContext.current as? Activity
    // rememberUpdatedState lets the autosave loop read the current value without restarting the
    // effect.
    val active by rememberUpdatedState(lookup == null && overlay == null && content != null)
    // Keyed on notice, so a new notice restarts the 1.4-second timer before it clears.
    LaunchedEffect(notice) { if (notice != null) { delay(1400); notice = null } }
    // Back closes the innermost layer first: settings, then the overlay. Only then does it stop
    // speech, save and leave.
    BackHandler {
        if (settings) settings = false
        else if (overlay != null) overlay = null
        else { speech?.stop(); store.state.save(); close() }
    }
    // Before content loads, this only updates local state, so an unclamped position is never
    // persisted.
    fun save(value: Position) {
        position = value
        content?.let { store.save(book, value) }
    }
    LaunchedEffect(book.id) {
        try {
            val loaded = store.content(book)
            // The stored position may not fit this book's content, so chapter and paragraph are
            // clamped to it. A chapter list or paragraph list that is empty makes coerceIn throw,
            // and the catch below then shows that as an error.
            val chapter = position.chapter.coerceIn(0, loaded.chapters.lastIndex)
            position = position.copy(chapter = chapter, paragraph = position.paragraph.coerceIn(0, loaded.chapters[chapter].paragraphs.lastIndex))
            // Content must be set before save(), because save() only writes to the store once
            // content is non-null.
            content = loaded
            save(position)
        } catch (e: Exception) {
            error = e.localizedMessage
        }
    }
    // Saves every 5 seconds only while the screen is resumed and the reader is idle.
    // repeatOnLifecycle cancels the loop below RESUMED and restarts it on resume.
    LaunchedEffect(lifecycleOwner, book.id) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (isActive) {
                delay(5_000)
                if (active) store.state.save()
            }
        }
    }
    // Runs when the screen leaves or the book changes, so state is saved and speech stopped in
    // both cases.
    DisposableEffect(book.id) { onDispose { store.state.save(); speech?.stop() } }
    // 阅读期间按设置保持屏幕常亮（FLAG_KEEP_SCREEN_ON），离开界面时恢复原先的状态。
    val window = activity?.window
    // Records whether the keep-screen-on flag was already set so disposal puts it back as found.
    // Because reader.keepAwake is a key, toggling it disposes first, restoring the old flag, and
    // then applies the new setting.
    DisposableEffect(window, reader.keepAwake) { val before = window?.attributes?.flags?.and(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)?.let { it != 0 } ?: false; if (reader.keepAwake) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); onDispose { if (before) window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
    // 系统栏图标随 app 主题走:夜间用浅色图标(底栏也吃同一布尔),其余主题用深色图标。
    val theme = store.state.theme
    // Saves the previous icon appearance for both bars and restores it on dispose. Light-bar
    // appearance is used for every theme except "night".
    DisposableEffect(window, theme) {
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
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
    DisposableEffect(window, settings, overlay, lookup) {
        // Bars are hidden only while no settings panel, overlay or lookup is open. Disposal always
        // shows them again, so leaving the screen never leaves them hidden.
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        val immersive = !settings && overlay == null && lookup == null
        if (immersive) controller?.hide(WindowInsetsCompat.Type.systemBars()) else controller?.show(WindowInsetsCompat.Type.systemBars())
        onDispose { controller?.show(WindowInsetsCompat.Type.systemBars()) }
    }
    val bookmarked = store.state.bookmarks.any { it.matches(book.id, position) }
    ReaderColors(store.state.theme) {
    Scaffold(containerColor = paper, contentWindowInsets = WindowInsets.navigationBars, bottomBar = { ReaderPlaybackBar(reader = reader, position = position, book = content, playing = synth.playing, switchToDark = switchToDark, playbackTheme = playbackTheme, playbackThemes = store.playbackThemes) { synth.toggleFromCurrent() } }) { padding ->
        Box(Modifier.fillMaxSize().padding(padding), Alignment.BottomCenter) {
            when {
                error != null -> Text(error.orEmpty(), Modifier.padding(30.dp), color = PineRed, lineHeight = 32.sp)
                content == null -> Text(strings.opening, Modifier.align(Alignment.Center), color = ink.copy(alpha = .55f))
                else -> ReaderPager(content.orEmpty(), position, fontSize, linePadding, reader.theme, playbackTheme, font, synth.activeIndex, synth.activeRange, !settings, book.kind, two, manualPageTurn = store.state.manualPageTurn, sixDof = store.state.page3d, reverse3dDirection = reader.reverse3dDirection, immersive = reader.immersive,
                    onPosition = { value, manual ->
                        val previousPosition = position
                        position = value
                        if (manual && store.state.autoStopTts && (value.chapter != previousPosition.chapter || value.paragraph != previousPosition.paragraph)) synth.stop()
                        store.save(book, value)
                    },
                    onScrollFraction = { scrollFraction = it },
                    onLongPick = { paragraph, text -> synth.stop(); lookup = Lookup(strings.selection, text); position = position.copy(paragraph = paragraph); store.save(book, position) },
                    onToggle = { settings = !settings })
            }
            if (settings) ReaderSettings(reader, fontSize, linePadding, font, synthDelta, synthRate, bookmarked, scrollFraction > .02f, store.textures, store.state.theme, store.state.customPaper, store.state.customInk, store.state.compact, store, playbackTheme, store.playbackThemes, switchToDark, { switchToDark = it }, { synth.stop(); store.state.theme = it; store.state.save() }, {
                // True resets to the chapter's first paragraph. False clamps to its last
                // paragraph. Either way finished is cleared.
                position = position.copy(paragraph = if (it) 0 else position.paragraph.coerceAtMost(content.orEmpty().chapters[position.chapter].paragraphs.lastIndex), finished = false)
            }, { store.setReaderSans(it) }, { store.setLetterSpacing(it) }, {
                val progress = take(book, position)
                store.saveBookmark(book, position, "${book.title} · ${content.orEmpty().chapters[position.chapter].title}", progress.summary, Color(0xFFA9412F).toArgb())
                notice = strings.bookmarkAdded
            }, { reader.copy(twoPages = it).also(store::setReader) }, { store.setReader(it(reader)) }, { fontSize = it.coerceIn(-3, 5) }, { linePadding = it.coerceIn(-2, 3) }, { font = it }, { synthDelta += it }, { synthRate += it }) { settings = false }
            notice?.let { Box(Modifier.padding(26.dp), contentAlignment = Alignment.Center) { AssistChip(onClick = {}, label = { Text(it) }, colors = AssistChipDefaults.assistChipColors(containerColor = panel, labelColor = ink)) } }
            BookmarkRibbon(visible = bookmarked, modifier = Modifier.align(Alignment.TopEnd).padding(end = 18.dp))
            if (store.state.showStatusBar) ReaderStatus(book, content.orEmpty(), position, store.state.theme, false, Modifier.align(Alignment.BottomCenter).padding(horizontal = 18.dp, vertical = 8.dp))
        }
    }
    }
    }
