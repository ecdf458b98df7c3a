/*
 * Renders the notebook of saved clips: a word/sentence switcher, a search field, an entry into
 * review and the clip list, with two bottom sheets layered over it. NotebookScreen reads
 * store.state.clips on every recomposition and derives the filtered and unmastered lists from it.
 * Tapping a row stores that clip in selected, which opens ClipSheet. Tapping the review row
 * snapshots the unmastered list into reviewList, which opens ReviewSheet. Both sheets change data
 * only through store.updateClip or store.deleteClip, and they close when the state that opened
 * them is cleared. InkButton is the shared dark filled button used by the review sheet.
 */
package com.dalberix.folio

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun NotebookScreen(store: LibraryStore, source: (Clip) -> Unit) {
    // kind holds either "word" or "sentence" and query holds the search text. rememberSaveable
    // keeps both across configuration changes, but the sheet state below uses plain remember, so
    // an open sheet is closed after recreation.
    var kind by rememberSaveable { mutableStateOf("word") }
    var query by rememberSaveable { mutableStateOf("") }
    // A non-null reviewList opens ReviewSheet and a non-null selected opens ClipSheet; setting
    // either back to null closes that sheet.
    var reviewList by remember { mutableStateOf<List<Clip>?>(null) }
    var selected by remember { mutableStateOf<Clip?>(null) }
    val clips = store.state.clips
    // Matching ignores case and runs over text, translation and note joined together; an empty
    // query keeps every clip of the current kind.
    val filtered = clips.filter { it.kind == kind && (query.isEmpty() || (it.text + it.translation + it.note).contains(query, true)) }
    // Unlike filtered, this ignores the search query, so the review count covers every unmastered
    // clip of the current kind.
    val unmastered = clips.filter { it.kind == kind && !it.mastered }
    val context = LocalContext.current

    LazyColumn(
        Modifier.fillMaxSize().background(paper),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 32.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "摘录",
                    color = ink,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // Shares store.exportText() as plain text through the system chooser. The button
                // is disabled only when there are no clips of either kind, not when the current
                // tab is empty.
                IconButton(
                    onClick = {
                        val intent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, store.exportText())
                        }
                        context.startActivity(Intent.createChooser(intent, "导出摘录"))
                    },
                    enabled = clips.isNotEmpty(),
                ) {
                    Icon(painterResource(R.drawable.ic_export), contentDescription = "导出摘录")
                }
            }
        }
        item {
            Row(
                Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth()
                    .background(field, RoundedCornerShape(9.dp))
                    .padding(3.dp),
            ) {
                // Each pair is the stored kind value and its display label; picking one only
                // changes kind and leaves the query in place.
                listOf("word" to "单词", "sentence" to "句子").forEach { (value, label) ->
                    val active = kind == value
                    Box(
                        Modifier
                            .weight(1f)
                            .height(34.dp)
                            .background(
                                if (active) paper else Color.Transparent,
                                RoundedCornerShape(7.dp),
                            )
                            .clickable { kind = value }
                            .semantics(mergeDescendants = true) {
                                // Merged semantics expose each segment as one selectable node, so
                                // accessibility services announce which kind is active.
                                this.selected = active
                                contentDescription = "${label}本"
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The count covers all clips of that kind regardless of the search: with
                        // 12 words of which 3 match the query, the tab still shows 12.
                        Text(
                            "$label ${clips.count { it.kind == value }}",
                            color = if (active) ink else muted,
                            fontSize = 14.sp,
                            fontWeight = if (active) FontWeight.Medium else FontWeight.Normal,
                        )
                    }
                }
            }
        }
        item {
            SearchField(query, { query = it }, "搜索原文、释义或笔记", Modifier.padding(top = 14.dp))
        }
        // The review entry is hidden while searching, and also when every clip of the current kind
        // is mastered.
        if (unmastered.isNotEmpty() && query.isEmpty()) {
            item {
                // The click captures the unmastered list as it is at that moment, so the review
                // runs over a fixed snapshot even as clips become mastered during it.
                Row(
                    Modifier
                        .padding(top = 10.dp)
                        .fillMaxWidth()
                        .clickable { reviewList = unmastered }
                        .padding(vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "复习 ${unmastered.size} 个未掌握的${if (kind == "word") "单词" else "句子"}",
                        color = accent,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.weight(1f),
                    )
                    Icon(Icons.Outlined.ChevronRight, contentDescription = null, tint = accent)
                }
            }
        }
        // The empty-state text depends first on whether a search is active, then on the kind.
        if (filtered.isEmpty()) {
            item {
                EmptyNote(
                    when {
                        query.isNotEmpty() -> "没有匹配的摘录"
                        kind == "word" -> "还没有单词"
                        else -> "还没有句子"
                    },
                    when {
                        query.isNotEmpty() -> "换个关键词试试。"
                        kind == "word" -> "阅读时长按一个单词，翻译后点「收入单词本」。"
                        else -> "长按后拖动选中句子，或双击段落，翻译后收藏。"
                    },
                )
            }
        }
        // Clip ids serve as stable item keys, so they must be unique within the list, because the
        // lazy list rejects duplicate keys.
        items(filtered, key = { it.id }) { clip ->
            Box(Modifier.fillMaxWidth().clickable { selected = clip }) {
                ClipRow(clip)
            }
        }
    }

    // Opening the source clears selected and then passes the clip to source, without going through
    // ClipSheet's dismiss.
    selected?.let { clip -> ClipSheet(store, clip, { selected = null }, { selected = null; source(clip) }) }
    reviewList?.let { ReviewSheet(store, it, { reviewList = null }) }
}

@Composable
internal fun ClipRow(clip: Clip) {
    // Words get one larger line and show their context; sentences get smaller type across up to
    // four lines.
    val word = clip.kind == "word"
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f, false) lets the text shrink and ellipsize when space runs short without
            // claiming free width. The Spacer below takes that width and pushes the mastered check
            // to the row's end.
            Text(
                clip.text,
                color = ink,
                fontSize = if (word) 20.sp else 16.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = if (word) 26.sp else 23.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = if (word) 1 else 4,
                modifier = Modifier.weight(1f, false),
            )
            // Pronunciation appears only when ipa is non-null, and it is wrapped in slashes.
            clip.ipa?.let {
                Text("/$it/", color = faint, fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(start = 10.dp))
            }
            Spacer(Modifier.weight(1f))
            if (clip.mastered) {
                Icon(Icons.Outlined.Check, contentDescription = "已掌握", tint = faint, modifier = Modifier.size(16.dp))
            }
        }
        Text(
            clip.translation,
            color = if (word) ink else muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
        if (word && clip.context.isNotEmpty()) {
            Text(
                highlighted(clip.context, clip.text),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = 13.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = 19.sp,
            )
        }
        if (clip.note.isNotEmpty()) {
            Text(clip.note, color = accent, fontSize = 13.sp, maxLines = 2)
        }
        // The display adds one to chapter, so a chapter value of 0 reads as 第 1 章.
        Text(
            "${clip.bookTitle} · 第 ${clip.chapter + 1} 章",
            color = faint,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 2.dp),
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ClipSheet(
    store: LibraryStore,
    clip: Clip,
    onDismiss: () -> Unit,
    onOpenSource: () -> Unit,
) {
    // clip is the snapshot taken when the row was tapped, so current re-reads the store by id to
    // pick up later edits such as the mastered toggle. If the clip is no longer in the store, the
    // snapshot is used.
    val current = store.state.clips.firstOrNull { it.id == clip.id } ?: clip
    // Keyed on clip.id, the draft note resets to the stored note when a different clip is shown,
    // but it survives recompositions while the user edits.
    var note by remember(clip.id) { mutableStateOf(clip.note) }
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Saves an edited note before closing the sheet.
    fun dismiss() {
        // Compares against current rather than the snapshot, so an unchanged note writes nothing.
        if (note != current.note) store.updateClip(current.copy(note = note))
        onDismiss()
    }
    // Swipe-down and scrim taps also go through dismiss, so those closes save the note the same
    // way the collapse button does.
    ModalBottomSheet(onDismissRequest = ::dismiss, sheetState = state, containerColor = paper) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 20.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Deletion closes with onDismiss directly and skips the note save, since the clip
                // is removed.
                TextButton(onClick = {
                    store.deleteClip(clip.id)
                    onDismiss()
                }) { Text("删除") }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = { dismiss() }) { Text("收起") }
            }
            Text(
                clip.text,
                color = ink,
                fontSize = if (clip.kind == "word") 30.sp else 20.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = if (clip.kind == "word") 36.sp else 30.sp,
            )
            clip.ipa?.let {
                // The negative offset pulls the pronunciation up under the headword, taking back
                // part of the column's 18dp spacing.
                Text("/$it/", color = muted, fontSize = 15.sp, modifier = Modifier.offset(y = (-10).dp))
            }
            Text(clip.translation, color = ink, fontSize = 16.sp, lineHeight = 25.sp)
            if (clip.kind == "word" && clip.context.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("原文", color = faint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    Text(
                        highlighted(clip.context, clip.text),
                        fontSize = 15.sp,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 23.sp,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("笔记", color = faint, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                BasicTextField(
                    value = note,
                    onValueChange = { note = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 80.dp)
                        .background(field, RoundedCornerShape(9.dp))
                        .padding(12.dp),
                    textStyle = TextStyle(color = ink, fontSize = 15.sp, lineHeight = 22.sp),
                    cursorBrush = SolidColor(accent),
                    decorationBox = { inner ->
                        Box {
                            // The placeholder is drawn beneath the inner text field only while the
                            // draft is empty.
                            if (note.isEmpty()) Text("写点什么…", color = faint, fontSize = 15.sp)
                            inner()
                        }
                    },
                )
            }
            // Both the row click and the switch write a copy of current with only the flag
            // changed, so other fields keep their stored values. The switch reads current, so it
            // reflects the new value once the store updates.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { store.updateClip(current.copy(mastered = !current.mastered)) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("已掌握", color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                Switch(
                    checked = current.mastered,
                    onCheckedChange = { store.updateClip(current.copy(mastered = it)) },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = paper,
                        checkedTrackColor = accent,
                        checkedBorderColor = accent,
                        uncheckedThumbColor = paper,
                        uncheckedTrackColor = rule.copy(alpha = 0.5f),
                        uncheckedBorderColor = rule,
                    ),
                )
            }
            // Calls onOpenSource, which in NotebookScreen closes the sheet and hands the clip to
            // source.
            Row(
                Modifier
                    .clickable { onOpenSource() }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Outlined.MenuBook, contentDescription = null, tint = accent, modifier = Modifier.size(18.dp))
                Text("回到原文 · ${clip.bookTitle} 第 ${clip.chapter + 1} 章", color = accent, fontSize = 15.sp)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
private fun ReviewSheet(store: LibraryStore, list: List<Clip>, onDone: () -> Unit) {
    // index points at the card on display, shown says whether its translation is revealed, and
    // remembered counts positive answers. All three use remember, so reopening the sheet starts
    // again from zero.
    var index by remember { mutableIntStateOf(0) }
    var shown by remember { mutableStateOf(false) }
    var remembered by remember { mutableIntStateOf(0) }
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Writes each answer to the store immediately by re-reading the clip by id, so closing midway
    // keeps the answers already given. A clip deleted in the meantime is skipped but still
    // advances the count. A forgot answer sets mastered to false. This is only called from the
    // card view, where index < list.size, so list[index] is valid.
    fun advance(knew: Boolean) {
        store.state.clips.firstOrNull { it.id == list[index].id }?.let {
            store.updateClip(it.copy(mastered = knew))
        }
        if (knew) remembered += 1
        index += 1
        shown = false
    }
    // Dismissing mid-review just closes the sheet; answers given so far are already stored.
    ModalBottomSheet(onDismissRequest = onDone, sheetState = state, containerColor = paper) {
        // The fixed 86% height gives the two weighted spacers bounded room to split, which centres
        // the card and pins the buttons to the bottom.
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.86f)
                .padding(start = 24.dp, end = 24.dp, bottom = 24.dp),
        ) {
            // Once index reaches list.size, the summary replaces the cards. A non-empty list is
            // guaranteed by NotebookScreen, since it only opens the review when unmastered is
            // non-empty.
            if (index < list.size) {
                val clip = list[index]
                // Progress counts finished cards: with 5 cards it runs 0, 0.2, 0.4, 0.6, 0.8 and
                // never reaches 1 before the summary.
                ProgressRule(index.toFloat() / list.size)
                Text(
                    "${index + 1} / ${list.size}",
                    color = muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 10.dp),
                )
                Spacer(Modifier.weight(1f))
                Text(
                    clip.text,
                    color = ink,
                    fontSize = if (clip.kind == "word") 38.sp else 22.sp,
                    fontFamily = FontFamily.Serif,
                    lineHeight = if (clip.kind == "word") 44.sp else 32.sp,
                )
                if (clip.kind == "word" && clip.context.isNotEmpty()) {
                    Text(
                        highlighted(clip.context, clip.text),
                        fontSize = 16.sp,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 25.sp,
                        modifier = Modifier.padding(top = 20.dp),
                    )
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 24.dp), color = rule, thickness = 0.5.dp)
                // The translation stays laid out while hidden, so the height does not jump on
                // reveal, and invisibleToUser keeps screen readers from announcing it early.
                Text(
                    clip.translation,
                    color = if (shown) ink else Color.Transparent,
                    fontSize = 18.sp,
                    lineHeight = 27.sp,
                    modifier = Modifier.semantics { if (!shown) invisibleToUser() },
                )
                Spacer(Modifier.weight(1f))
                // Revealing the translation swaps the single reveal button for the two answer
                // buttons; advance resets shown so the next card starts hidden.
                if (!shown) {
                    InkButton("显示释义", Modifier.fillMaxWidth()) { shown = true }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        OutlinedButton(
                            onClick = { advance(false) },
                            modifier = Modifier.weight(1f).height(50.dp),
                            shape = RoundedCornerShape(10.dp),
                            border = BorderStroke(1.dp, rule),
                        ) { Text("忘记了") }
                        InkButton("记住了", Modifier.weight(1f)) { advance(true) }
                    }
                }
            } else {
                Spacer(Modifier.weight(1f))
                Text("复习完成", color = ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
                // Every card not answered as remembered counts as left for next time: 5 cards with
                // 3 remembered gives 3 and 2.
                Text(
                    "记住 $remembered 个，${list.size - remembered} 个留待下次。",
                    color = muted,
                    fontSize = 15.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Spacer(Modifier.weight(1f))
                InkButton("完成", Modifier.fillMaxWidth(), action = onDone)
            }
        }
    }
}

/**
 * A dark filled button 50dp tall. When disabled, the container fades to 30% ink while the content
 * stays paper-coloured. An optional icon leads the label with an 8dp gap. action is the trailing
 * lambda, so callers can pass it in a block after the arguments.
 */
@Composable
fun InkButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    action: () -> Unit,
) {
    Button(
        onClick = action,
        modifier = modifier.height(50.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = ink,
            contentColor = paper,
            disabledContainerColor = ink.copy(alpha = 0.3f),
            disabledContentColor = paper,
        ),
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(label, fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
