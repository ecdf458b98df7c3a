/*
 * Builds the library shelf as one scrolling list: a title row with an import button, a search
 * field, an optional continue-reading card, filter tabs with counts, then the books three to a
 * row, plus a dialog that confirms removing a book. Data flows one way: store.books is narrowed by
 * the search text, then by the selected ShelfFilter, using each book's entry in
 * store.state.positions. Taps hand a book to the caller's open callback, while imports and
 * removals go back to the store. Both filtering steps rerun on every recomposition, so no cached
 * list has to be kept in step with the store.
 */
package com.dalberix.folio

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlin.math.max

/**
 * Query and filter are kept with rememberSaveable and survive activity recreation, while the
 * pending removal is only remembered, so an open delete dialog is dropped on recreation.
 */
@Composable
fun ShelfScreen(store: LibraryStore, open: (Book) -> Unit) {
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(ShelfFilter.All) }
    var pendingRemove by remember { mutableStateOf<Book?>(null) }
    // OpenDocument returns null when the picker is cancelled, and then nothing is imported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) store.importFile(uri)
    }
    // Title, chineseTitle, author and tag are joined with single spaces and matched
    // case-insensitively, so an empty query keeps every book and a query containing a space can
    // match across the end of one field and the start of the next.
    val books = store.books.filter {
        query.isEmpty() || "${it.title} ${it.chineseTitle} ${it.author} ${it.tag}".contains(query, ignoreCase = true)
    }
    // The map lookup gives null for a book with no saved position, and ShelfFilter.includes
    // decides which options such a book falls under.
    val shelfBooks = books.filter { filter.includes(store.state.positions[it.id]) }
    LazyColumn(modifier = Modifier.fillMaxSize().background(paper), contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("书架", modifier = Modifier.weight(1f), color = ink, fontSize = 28.sp, fontWeight = FontWeight.SemiBold)
                // The picker offers only documents of type text/plain.
                IconButton(onClick = { picker.launch(arrayOf("text/plain")) }) { Icon(Icons.Filled.Add, "导入 TXT") }
            }
        }
        item {
            SearchField(query, { query = it }, "书名或作者", Modifier.padding(top = 6.dp), Modifier.testTag("bookSearch"))
        }
        if (query.isEmpty()) {
            // "Continue reading" is not offered while a search is active.
            store.featured?.let { featured -> item { ContinueReading(store, featured, Modifier.padding(top = 28.dp)) { open(featured) } } }
        }
        item {
            Row(modifier = Modifier.padding(top = 32.dp), horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
                ShelfFilter.entries.forEach { option ->
                    val selected = filter == option
                    // Counts come from the search-narrowed list, not from shelfBooks, so with a
                    // query matching 5 books every tab counts out of those same 5, whichever tab
                    // is selected.
                    val count = books.count { option.includes(store.state.positions[it.id]) }
                    Column(
                        modifier = Modifier
                            .width(IntrinsicSize.Max)
                            .clickable { filter = option }
                            .semantics(mergeDescendants = true) {
                                this.selected = selected
                                contentDescription = "${option.title} $count 本"
                            },
                        verticalArrangement = Arrangement.spacedBy(9.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
                            Text(option.title, color = if (selected) ink else muted, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                            Text("$count", modifier = Modifier.padding(bottom = 1.dp), color = faint, fontSize = 12.sp)
                        }
                        // Selection rail under the active filter.
                        Box(Modifier.fillMaxWidth().height(2.dp).background(if (selected) ink else Color.Transparent))
                    }
                }
            }
            HorizontalDivider(thickness = 0.5.dp, color = rule)
        }
        // The skeleton shows only before the store is ready, and the empty note needs both
        // readiness and an empty shelf, so the two never appear together.
        if (!store.ready) item { SkeletonShelf() }
        if (shelfBooks.isEmpty() && store.ready) item {
            // The wording depends on whether a search is active, so an empty shelf and a search
            // with no match read differently.
            EmptyNote(
                if (query.isEmpty()) "这里还没有书" else "没有找到「$query」",
                if (query.isEmpty()) "打开一本书后，它会出现在这里。" else "试试英文书名、中文书名或作者。"
            )
        }
        // Rows of three books are laid out explicitly inside the LazyColumn.
        val rows = shelfBooks.chunked(3)
        // Each row of three is one lazy item with no explicit key, so items are identified by
        // their position in the chunked list.
        items(rows) { row ->
            Row(modifier = Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // A long press opens the removal dialog only for books whose source is empty and
                // does nothing for others, while a plain tap always opens the book.
                row.forEach { book ->
                    ShelfItem(
                        store,
                        book,
                        Modifier.weight(1f).combinedClickable(onLongClick = { if (book.source.isEmpty()) pendingRemove = book }) { open(book) }
                    )
                }
                // Weighted spacers keep every cover one third wide in a short last row: 7 books
                // give rows of 3, 3 and 1, and the last row gets two spacers.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
    // Confirming calls removeImported and then clears the pending book; cancelling or dismissing
    // outside the dialog only clears it.
    pendingRemove?.let { book ->
        AlertDialog(
            onDismissRequest = { pendingRemove = null },
            confirmButton = { TextButton(onClick = { store.removeImported(book); pendingRemove = null }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { pendingRemove = null }) { Text("取消") } },
            title = { Text("删除「${book.title}」？") },
            text = { Text("本机文件、阅读位置和收藏都会一起移除。") },
            containerColor = paper
        )
    }
}

/**
 * Card for the store's featured book, switching between a continue state and a start state
 * depending on whether the book has a saved position.
 */
@Composable
private fun ContinueReading(store: LibraryStore, book: Book, modifier: Modifier, onClick: () -> Unit) {
    val position = store.state.positions[book.id]
    val started = position != null
    // A missing progress value is drawn as 0, so an unstarted book shows an empty progress rule.
    val progress = store.progress(book) ?: 0f
    Row(
        modifier = modifier
            .fillMaxWidth()
            // Intrinsic min height lets the text column fill the cover's height.
            .height(IntrinsicSize.Min)
            .clickable(onClick = onClick)
            .testTag("featuredBook")
            .semantics(mergeDescendants = true) {
                // Started books announce the percentage read, unstarted ones only the start label.
                contentDescription = "${book.displayTitle}，${if (started) "继续阅读，已读 ${percentLabel(progress)}" else "开始阅读"}"
            },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        BookCover(book, Modifier.width(76.dp))
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Text(if (started) "继续阅读" else "从这里开始", color = accent, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            Text(book.displayTitle, modifier = Modifier.padding(top = 6.dp), color = ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(book.title, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 14.sp, fontFamily = FontFamily.Serif, fontStyle = FontStyle.Italic, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The weighted spacer pushes the chapter line, progress rule and week line to the
            // bottom of the column, while keeping at least 12dp below the titles.
            Spacer(Modifier.weight(1f).heightIn(min = 12.dp))
            Row(verticalAlignment = Alignment.Top) {
                // position!! is reached only when started is true, which requires a non-null
                // position; the chapter index is shown plus one, so chapter 0 displays as 第 1 章.
                Text(
                    if (started) "第 ${position!!.chapter + 1} 章，共 ${book.chapterCount} 章" else "${book.chapterCount} 章 · ${book.lengthLabel}",
                    modifier = Modifier.weight(1f),
                    color = muted,
                    fontSize = 12.sp
                )
                if (started) Text(percentLabel(progress), color = muted, fontSize = 12.sp)
            }
            ProgressRule(progress, Modifier.padding(top = 8.dp))
            // Reading minutes for each day of this week.
            WeekLine(store.weekSeconds, Modifier.padding(top = 12.dp))
        }
    }
}

/**
 * Draws one 4dp-wide bar per entry in week inside a 14dp-tall strip, followed by the week's total
 * in whole minutes.
 */
@Composable
private fun WeekLine(week: List<Int>, modifier: Modifier) {
    // Bar heights are scaled against a floor of ten minutes.
    val peak = max(week.maxOrNull() ?: 0, 600)
    // ISO day-of-week values run from Monday as 1 to Sunday as 7, so today's index is 0 for Monday
    // and 6 for Sunday, and the list is read as starting on Monday.
    val today = LocalDate.now().dayOfWeek.value - 1
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom) {
        Row(modifier = Modifier.height(14.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
            // Each height is seconds scaled to 14dp against peak with a 2dp floor: with peak 600,
            // 300 seconds gives 7dp and 0 gives 2dp, while a day of 1800 seconds becomes the peak
            // and fills the full 14dp.
            week.forEachIndexed { index, seconds ->
                Box(
                    Modifier
                        .width(4.dp)
                        .height(max(2f, seconds * 14f / peak).dp)
                        .background(
                            when {
                                // Today's bar is ink even when nothing was read, and other days
                                // are dimmer when empty.
                                index == today -> ink
                                seconds > 0 -> faint.copy(alpha = 0.9f)
                                else -> faint.copy(alpha = 0.35f)
                            }
                        )
                )
            }
        }
        // Integer division drops leftover seconds, so 119 seconds shows as 1 minute; an empty list
        // gives peak 600, no bars and a total of 0.
        Text("本周 ${week.sum() / 60} 分钟", modifier = Modifier.padding(start = 9.dp), color = muted, fontSize = 11.sp, lineHeight = 13.sp)
    }
}

/**
 * Shows a cover, a thin progress rule, the title, the author and a status line for one shelf book.
 */
@Composable
internal fun ShelfItem(store: LibraryStore, book: Book, modifier: Modifier) {
    val progress = store.progress(book)
    Column(modifier = modifier) {
        BookCover(book, Modifier.fillMaxWidth())
        // The rule is hidden with alpha rather than removed, so it keeps its height and covers and
        // titles stay level across a row; it is visible only when progress is strictly between 0
        // and 1.
        ProgressRule(progress ?: 0f, Modifier.padding(top = 6.dp).alpha(if (progress != null && progress > 0f && progress < 1f) 1f else 0f), 1.5f)
        Text(book.displayTitle, modifier = Modifier.padding(top = 8.dp), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(book.author, modifier = Modifier.padding(top = 2.dp), color = muted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Branch order matters: exactly 1 means finished, null falls back to level and length,
        // above zero shows the percentage, and 0 or below reads as just started; 0.42, for
        // example, shows 已读 with percentLabel(0.42).
        val subtitle = when {
            progress == 1f -> "已读完"
            progress == null -> "${book.level} · ${book.lengthLabel}"
            progress > 0f -> "已读 ${percentLabel(progress)}"
            else -> "刚开始"
        }
        // Only the null case uses the faint colour, and every other status uses the accent.
        Text(subtitle, modifier = Modifier.padding(top = 3.dp), color = if (progress == null) faint else accent, fontSize = 11.sp, maxLines = 1)
    }
}

/** 书库读出之前的占位书架：一排三本空白封面。 */
@Composable
fun SkeletonShelf() {
    // Three weighted columns mirror the three-per-row grid, each holding a cover-shaped block and
    // a shorter bar in place of the title.
    Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(18.dp)) {
        repeat(3) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Box(Modifier.fillMaxWidth().aspectRatio(0.68f).background(field))
                Box(Modifier.fillMaxWidth(0.7f).height(12.dp).background(rule))
            }
        }
    }
}
