/*
 * Builds the reader's bottom-sheet panels in Compose: a color scheme per reading theme, a shared
 * sheet frame, a contents, search and bookmarks panel, a book info panel, and a settings panel
 * with its slider, choice and switch rows. ReaderPanel supplies the sheet, title row and close
 * button, and ReaderContents, ReaderMore and ReaderSettings fill it with their own content. Those
 * three panels leave through callbacks: jump receives a Position, open receives a key string, and
 * dismiss closes the sheet. Settings changes are written straight into LibraryStore, each one
 * built from a fresh read of store.state.
 */
package com.dalberix.folio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Only the exact string "night" gets the dark scheme. Every other theme key gets the light scheme,
 * with its paper and ink from readerPaper and readerInk.
 */
@Composable
fun ReaderColors(theme: String, content: @Composable () -> Unit) {
    val paper = readerPaper(theme)
    val ink = readerInk(theme)

    // In the night scheme, surface and surfaceContainerLow are a fixed dark gray rather than the
    // paper, so sheets stand apart from the page. In the light scheme both equal the paper, so a
    // sheet matches the page under it.
    MaterialTheme(
        colorScheme = if (theme == "night") darkColorScheme(
            primary = Color(0xFFD9826F),
            background = paper,
            onBackground = ink,
            surface = Color(0xFF1E1E1E),
            onSurface = ink,
            surfaceContainerLow = Color(0xFF1E1E1E),
        ) else lightColorScheme(
            primary = Accent,
            secondaryContainer = Field,
            onSecondaryContainer = Ink,
            background = paper,
            onBackground = ink,
            surface = paper,
            onSurface = ink,
            surfaceContainerLow = paper,
        ),
        content = content,
    )
}

/**
 * Every panel in this file is framed by this sheet. The content lambda runs in a ColumnScope, so
 * callers can give a child weight(1f) to fill whatever height is left below the title row.
 */
@Composable
fun ReaderPanel(
    title: String,
    dismiss: () -> Unit,
    fullHeight: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Skipping the partial state means the sheet opens straight to fully expanded and has no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .then(if (fullHeight) Modifier.fillMaxHeight(0.87f) else Modifier.heightIn(max = 600.dp)),
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                // The close button calls the same dismiss as the sheet's own dismiss request, so
                // both ways out run the caller's single close path.
                TextButton(dismiss) { Text("关闭") }
            }
            content()
        }
    }
}

/**
 * The tab keys are "contents", "search" and "bookmarks". Any other initialTab value falls through
 * to the bookmarks list in the else branch, while the tab row highlights no tab.
 */
@Composable
fun ReaderContents(
    content: BookContent,
    position: Position,
    bookmarks: List<Bookmark>,
    initialTab: String,
    dismiss: () -> Unit,
    jump: (Position) -> Unit,
) {
    // remember has no key here, so initialTab is read only on first composition. A later change
    // from the caller will not switch tabs while the panel stays open.
    var tab by remember { mutableStateOf(initialTab) }
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<ReaderSearchHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }

    // Keyed on query, so each edit cancels the running effect and starts again. A cancelled run
    // never stores its hits, so an older query's results cannot overwrite a newer one.
    LaunchedEffect(query) {
        // Old hits are cleared first so they never sit under a query they no longer match.
        hits = emptyList()
        searching = query.isNotBlank()
        // A blank query does no search and leaves the status line showing the usage hint.
        if (query.isBlank()) {
            searching = false
            return@LaunchedEffect
        }
        // Debounce typing before searching the whole book
        delay(200)
        // The whole-book scan in searchBook runs on the Default dispatcher to keep it off the main
        // thread. The effect's own context resumes to store the result.
        hits = withContext(Dispatchers.Default) { searchBook(content, query) }
        searching = false
    }

    ReaderPanel("目录与搜索", dismiss, fullHeight = true) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected tab is drawn at full opacity and semibold, the others at 55% alpha.
            // Tapping a label only changes tab, so query and hits survive a switch to another tab
            // and back.
            listOf("contents" to "目录", "search" to "搜本书", "bookmarks" to "书签").forEach { (key, label) ->
                Text(
                    label,
                    Modifier
                        .clickable { tab = key }
                        .padding(vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (tab == key) 1f else 0.55f),
                    fontSize = 14.sp,
                    fontWeight = if (tab == key) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }

        // The field is shown only on the search tab, but query lives above this branch, so
        // returning to the tab shows the same text and results.
        if (tab == "search") {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 8.dp),
                placeholder = { Text("输入关键词") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                singleLine = true,
            )
        }

        when (tab) {
            "contents" -> {
                // The list opens two chapters above the current one so it shows some context. For
                // example, chapter 7 starts at index 5, and chapters 0 and 1 clamp to 0. This
                // state is created again each time the contents tab is entered.
                val state = rememberLazyListState((position.chapter - 2).coerceAtLeast(0))
                LazyColumn(Modifier.weight(1f), state = state) {
                    // A tap jumps to Position(index, 0), where index is the chapter's place in
                    // content.chapters. The current chapter is marked by comparing that index with
                    // position.chapter.
                    itemsIndexed(content.chapters) { index, chapter ->
                        Text(
                            chapter.title,
                            Modifier.clickable { jump(Position(index, 0)) },
                            fontWeight = if (index == position.chapter) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }

            "search" -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                item {
                    // The states are checked in order: searching, then a blank query, then no
                    // hits, then a count. The extra note appears only when exactly 100 hits come
                    // back.
                    Text(
                        if (searching) "正在搜索…" else if (query.isBlank()) "搜索本书全文，点击结果继续阅读。" else if (hits.isEmpty()) "没有找到匹配内容" else "找到 ${hits.size} 段" + if (hits.size == 100) "（最多显示 100 段）" else "",
                        fontSize = 12.sp,
                    )
                }
                // Each excerpt jumps to the position the hit reports.
                items(hits) { hit ->
                    Text(hit.excerpt, Modifier.clickable { jump(hit.position()) })
                }
            }

            else -> LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(24.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                // The placeholder is added as its own item before the bookmark items, which are
                // then empty.
                if (bookmarks.isEmpty()) {
                    item { Text("还没有书签") }
                }
                // Keying on bookmark id keeps each row's identity tied to its bookmark when the
                // list changes.
                items(bookmarks, key = { it.id }) { bookmark ->
                    Text(bookmark.excerpt, Modifier.clickable { jump(bookmark.position()) })
                }
            }
        }
    }
}

/**
 * The label doubles as the icon's content description, and maxLines = 1 keeps each tool the same
 * height in a row.
 */
@Composable
fun ReaderTool(label: String, icon: ImageVector, modifier: Modifier = Modifier, action: () -> Unit) {
    Column(
        modifier
            .clickable(onClick = action)
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Icon(icon, label, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurface)
        Text(label, fontSize = 10.sp, maxLines = 1)
    }
}

/**
 * Rows pass "search", "bookmarks", "notes" or "appearance" to open. Only the bookmark and note
 * rows show a count.
 */
@Composable
fun ReaderMore(book: Book, bookmarkCount: Int, noteCount: Int, dismiss: () -> Unit, open: (String) -> Unit) {
    val colorOn = MaterialTheme.colorScheme.onSurface
    ReaderPanel("关于这本书", dismiss) {
        // The column scrolls because ReaderPanel caps this sheet at 600dp, and a long blurb can
        // push the rows past that.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // The cover is fixed at 64dp wide, so the title column beside it takes the rest of
                // the row.
                BookCover(book, modifier = Modifier.width(64.dp))
                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                    Text(book.displayTitle, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(book.title, color = colorOn.copy(alpha = 0.7f), fontSize = 14.sp, fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic)
                    Text(book.author, color = colorOn.copy(alpha = 0.55f), fontSize = 13.sp)
                    Text("${book.chapterCount} 章 · ${book.lengthLabel} · ${book.level}", Modifier.padding(top = 6.dp), color = colorOn.copy(alpha = 0.55f), fontSize = 12.sp)
                }
            }
            // An empty blurb is skipped entirely, along with its top padding.
            if (book.blurb.isNotEmpty()) {
                Text(book.blurb, Modifier.padding(top = 16.dp), color = colorOn.copy(alpha = 0.75f), fontSize = 14.sp, lineHeight = 21.sp)
            }
            HorizontalDivider(Modifier.padding(top = 16.dp), thickness = 0.5.dp, color = colorOn.copy(alpha = 0.1f))
            // A null count in the triple hides the number and keeps only the chevron.
            listOf(
                Triple("搜本书", "search", null),
                Triple("我的书签", "bookmarks", bookmarkCount),
                Triple("本书摘录", "notes", noteCount),
                Triple("阅读设置", "appearance", null),
            ).forEach { (label, key, count) ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { open(key) }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(label, Modifier.weight(1f), fontSize = 16.sp)
                    if (count != null) Text(count.toString(), Modifier.padding(end = 6.dp), color = colorOn.copy(alpha = 0.45f), fontSize = 15.sp)
                    Icon(Icons.Outlined.ChevronRight, null, Modifier.size(18.dp), tint = colorOn.copy(alpha = 0.3f))
                }
                HorizontalDivider(thickness = 0.5.dp, color = colorOn.copy(alpha = 0.1f))
            }
            // The license and source line shows only when source is non-empty. The license is not
            // checked separately.
            if (book.source.isNotEmpty()) {
                Text("${book.license} · ${book.source}", Modifier.padding(top = 14.dp), color = colorOn.copy(alpha = 0.45f), fontSize = 11.sp)
            }
        }
    }
}

/**
 * Font size and theme are fields on the top-level state, while the other options live in
 * state.reader and go through set. dim carries the current alpha and its setter, and a null dim
 * hides that slider.
 */
@Composable
fun ReaderSettings(store: LibraryStore, dim: Pair<Float, (Float) -> Unit>? = null, onDismiss: () -> Unit) {
    // These snapshots only supply the values drawn on screen. Every write reads store.state again.
    val state = store.state
    val reader = state.reader
    // Each change goes straight to the store, so an open reader redraws under the sheet. The copy
    // starts from store.state, not the snapshot above, so two quick changes don't undo each other.
    fun set(change: ReaderPreferences.() -> ReaderPreferences) =
        store.update(store.state.copy(reader = store.state.reader.change()))
    ReaderPanel("阅读设置", onDismiss) {
        // Scrolls because the panel is capped at 600dp.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(bottom = 24.dp)) {
            // The range 17 to 32 is stepped, so the slider stops only on whole sizes from 17 to
            // 32.
            SettingSlider("字号", state.fontSize, 17f..32f) { store.update(store.state.copy(fontSize = it)) }
            // Only the reader passes its dim; the settings tab has no page to darken.
            dim?.let { (alpha, change) -> SettingSlider("调暗", alpha, 0f..0.6f, stepped = false, change = change) }
            // Theme chips are swatches, each drawn in the paper and ink that its key gives.
            SettingChoices("主题", listOf("paper" to "纸张", "sage" to "护眼", "white" to "白色", "night" to "夜间"), state.theme, swatch = true) {
                store.update(store.state.copy(theme = it))
            }
            SettingChoices("字体", listOf("serif" to "衬线", "sans" to "无衬线", "mono" to "等宽"), reader.font) { set { copy(font = it) } }
            // With 0 to 16 the slider gets 15 steps, so it stops on each whole number.
            SettingSlider("行距", reader.lineSpacing, 0f..16f) { set { copy(lineSpacing = it) } }
            SettingSlider("段距", reader.paragraphSpacing, 4f..32f) { set { copy(paragraphSpacing = it) } }
            SettingSlider("边距", reader.margin, 16f..44f) { set { copy(margin = it) } }
            SettingChoices("翻页方式", listOf("slide" to "左右翻页", "scroll" to "上下滚动"), reader.mode) { set { copy(mode = it) } }
            Spacer(Modifier.height(8.dp))
            SettingSwitch("粗体", reader.bold) { set { copy(bold = it) } }
            SettingSwitch("两端对齐", reader.justified) { set { copy(justified = it) } }
            SettingSwitch("点击边缘翻页", reader.tapToTurn) { set { copy(tapToTurn = it) } }
            SettingSwitch("屏幕常亮", reader.keepAwake) { set { copy(keepAwake = it) } }
            SettingSwitch("显示进度", reader.showProgress) { set { copy(showProgress = it) } }
            SettingSwitch("显示释义", reader.glosses) { set { copy(glosses = it) } }
        }
    }
}

/**
 * The value label shows a whole number when the slider is stepped. A continuous slider shows its
 * value through percentLabel instead.
 */
@Composable
private fun SettingSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    stepped: Boolean = true,
    change: (Float) -> Unit,
) {
    val on = MaterialTheme.colorScheme.onSurface
    Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = on.copy(alpha = 0.55f), fontSize = 13.sp)
        Text(if (stepped) value.roundToInt().toString() else percentLabel(value), color = on.copy(alpha = 0.55f), fontSize = 13.sp)
    }
    // Stepped sliders stop on whole numbers, the values the store keeps. The label is also the
    // slider's description, so a screen reader (or a test) can find it.
    ThinSlider(
        value, change, Modifier.fillMaxWidth().semantics { contentDescription = label },
        range = range, steps = if (stepped) (range.endInclusive - range.start).toInt() - 1 else 0,
    )
}

@Composable
private fun SettingChoices(
    label: String,
    options: List<Pair<String, String>>,
    current: String,
    swatch: Boolean = false,
    pick: (String) -> Unit,
) {
    // A chip is marked chosen only when its key equals current. A value matching no option leaves
    // every chip unmarked.
    val on = MaterialTheme.colorScheme.onSurface
    val shape = RoundedCornerShape(6.dp)
    Text(label, Modifier.padding(top = 16.dp, bottom = 8.dp), color = on.copy(alpha = 0.55f), fontSize = 13.sp)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // clip comes before background so the fill is rounded. clickable and semantics come before
        // padding, so the padding is part of the tap target.
        options.forEach { (key, text) ->
            val chosen = key == current
            // Theme chips wear their own paper and ink, so each choice shows what it gives.
            Text(
                text,
                Modifier
                    .clip(shape)
                    .background(if (swatch) readerPaper(key) else Color.Transparent)
                    .border(1.dp, if (chosen) Accent else on.copy(alpha = 0.15f), shape)
                    .clickable { pick(key) }
                    .semantics { selected = chosen }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (swatch) readerInk(key) else on,
                fontSize = 14.sp,
                fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}

/**
 * The Switch gets a null onCheckedChange so it does not take taps itself. Every toggle goes
 * through the row's toggleable, which calls change with the new value.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, change: (Boolean) -> Unit) {
    // The whole row toggles, and reads as one switch, so the label is the tap target too.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = change).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), fontSize = 15.sp)
        Switch(checked, null)
    }
}
