/*
 * Shows a bottom sheet for a tapped word or passage. It fetches a plain translation or a
 * structured dictionary entry through the store's translator, then lets the user hear it, save or
 * remove it, and mark the word as known. LookupSheet keeps per-lookup state keyed on the lookup. A
 * LaunchedEffect keyed on the lookup and a retry counter fills that state, and the state picks
 * which of the spinner, the error, the plain translation or Definition is shown. Phonetic and
 * Definition are private helpers fed from the WordEntry. The saved and known flags are read from
 * the store on each composition.
 */
package com.dalberix.folio

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

/** Slides up over the article; once saved, "收入" turns into a checkmark. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LookupSheet(store: LibraryStore, lookup: Lookup, close: () -> Unit) {
    // Fresh per lookup.
    var translation by remember(lookup) { mutableStateOf("") }
    // Stays null for passages and when the structured word lookup failed. A null entry makes the
    // display below show the plain translation instead of Definition.
    var entry by remember(lookup) { mutableStateOf<WordEntry?>(null) }
    var error by remember(lookup) { mutableStateOf<String?>(null) }
    // Starts true so the first frame shows the spinner before the effect has run.
    var loading by remember(lookup) { mutableStateOf(true) }
    // Has no key, so it survives a change of lookup. Because it is a key of the LaunchedEffect,
    // incrementing it reruns the fetch.
    var retry by remember { mutableIntStateOf(0) }
    // Also unkeyed, so a failed speech hint stays until a later speak call returns true.
    var speakFailed by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Built once from the application context and kept across lookups. The DisposableEffect below
    // closes it when the sheet leaves composition.
    val speech = remember { Speech(context.applicationContext) }
    val isWord = lookup.kind == "word"

    DisposableEffect(speech) { onDispose(speech::close) }

    // Speaks the entry's lemma once it has loaded, and otherwise the tapped text. A false return
    // from speak sets speakFailed, which shows the hint further down.
    fun say(locale: Locale) {
        // Speak the lemma — it is the word this pronunciation describes.
        speakFailed = !speech.speak(entry?.lemma ?: lookup.text, locale)
    }

    // A new lookup or a retry tap cancels the running fetch and starts again. Error is cleared
    // first so an old failure does not cover the new spinner.
    LaunchedEffect(lookup, retry) {
        loading = true
        error = null
        try {
            // The credentials are read once and shared by the structured lookup and the
            // plain-translation calls.
            val credentials = store.vault.read()
            if (!isWord) {
                translation = store.translator.translate(
                    lookup.text, lookup.context, store.settings, credentials
                )
            } else {
                // Only a failed structured lookup falls back to translate. If that fallback also
                // throws, the exception reaches the outer catch and becomes the visible error.
                try {
                    val found = store.translator.lookup(
                        lookup.text, lookup.context, store.settings, credentials
                    )
                    // ensureActive throws if this effect was cancelled during the call. This keeps
                    // a result from a superseded lookup from being written into state or recorded.
                    ensureActive()
                    entry = found
                    translation = found.summary
                    // Only successful structured lookups are recorded. Fallback translations are
                    // not.
                    store.record(found)
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Exception) {
                    // Structured word data is best-effort; fall back to plain meaning.
                    translation = store.translator.translate(
                        lookup.text, lookup.context, store.settings, credentials
                    )
                }
            }
            // Stops a passage result that arrives after cancellation from going any further.
            ensureActive()
        } catch (cancelled: CancellationException) {
            // Cancellation must leave the effect as cancellation, not be shown as an error
            // message.
            throw cancelled
        } catch (exception: Exception) {
            // localizedMessage can be null, in which case a fixed retry prompt is shown.
            error = exception.localizedMessage ?: "连接失败，请重试。"
        } finally {
            // Runs on success, failure and cancellation. A rerun sets loading back to true at its
            // start.
            loading = false
        }
    }

    val saved = store.saved(lookup)
    // The sheet opens fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = sheetState,
        containerColor = paper
    ) {
        // The whole panel scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 24.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f).padding(top = 6.dp)) {
                    SelectionContainer {
                        // A word is shown large, at 28sp and at most 2 lines. A passage is shown
                        // at 18sp and up to 12 lines.
                        Text(
                            lookup.text,
                            color = ink,
                            fontSize = if (isWord) 28.sp else 18.sp,
                            fontFamily = FontFamily.Serif,
                            lineHeight = if (isWord) 34.sp else 28.sp,
                            maxLines = if (isWord) 2 else 12
                        )
                    }
                }
                // Only passages get this speaker, which speaks the tapped text with speak's
                // default locale. Words use the two Phonetic buttons instead.
                if (!isWord) {
                    IconButton(onClick = { speakFailed = !speech.speak(lookup.text) }) {
                        Icon(Icons.Outlined.VolumeUp, contentDescription = null, tint = ink)
                    }
                }
                IconButton(onClick = close) {
                    Icon(Icons.Outlined.Close, contentDescription = "关闭", tint = ink)
                }
            }

            if (isWord) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Morphological base — show which word this vocabulary entry
                    // really is. Suppressed when it merely echoes what was tapped.
                    entry?.lemma
                        ?.takeIf { !it.equals(lookup.text, ignoreCase = true) }
                        ?.let { Text("原形 $it", color = muted, fontSize = 13.sp) }
                    // These are shown before the entry arrives. With a null IPA only the label and
                    // icon appear, and a tap speaks the tapped text.
                    Phonetic("美", entry?.ipaUS) { say(Locale.US) }
                    Phonetic("英", entry?.ipaUK) { say(Locale.UK) }
                }
            }

            Box(Modifier.padding(top = if (isWord) 12.dp else 16.dp)) {
                // Branch order matters: loading wins over error, and error wins over content. A
                // null entry covers passages and the word fallback, so both show plain text.
                when {
                    loading -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = muted,
                            strokeWidth = 2.dp
                        )
                        Text(if (isWord) "正在查词…" else "正在翻译…", color = muted, fontSize = 16.sp)
                    }
                    error != null -> Column {
                        Text(error!!, color = muted, fontSize = 15.sp, lineHeight = 23.sp)
                        Text(
                            "重新翻译",
                            color = accent,
                            fontSize = 15.sp,
                            modifier = Modifier.padding(top = 4.dp).clickable { retry += 1 }.padding(vertical = 8.dp)
                        )
                    }
                    entry == null -> SelectionContainer {
                        Text(
                            translation,
                            modifier = Modifier.testTag("translationResult"),
                            color = ink,
                            fontSize = if (isWord) 17.sp else 16.sp,
                            lineHeight = 26.sp
                        )
                    }
                    else -> Definition(entry!!)
                }
            }

            if (speakFailed) {
                Text(
                    "英文语音尚未就绪，请检查系统文字转语音设置。",
                    color = muted,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // The surrounding sentence is quoted only for words, and only when it differs from the
            // tapped text. highlighted marks the word inside it.
            if (isWord && lookup.context != lookup.text) {
                Row(Modifier.padding(top = 20.dp).height(IntrinsicSize.Min), verticalAlignment = Alignment.Top) {
                    Box(Modifier.width(2.dp).fillMaxHeight().background(rule))
                    Text(
                        highlighted(lookup.context, lookup.text),
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Serif,
                        lineHeight = 22.sp,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }
            }

            // Saving waits for the translation.
            val label = (if (saved) "已收入" else "收入") + (if (isWord) "单词" else "句子") + "本"
            // Once saved, the button becomes a static check row beside a remove link, so saving
            // again is not offered.
            if (saved) {
                Row(
                    Modifier.padding(top = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        Modifier
                            .weight(1f)
                            .height(48.dp)
                            .border(1.dp, rule, RoundedCornerShape(10.dp))
                            .testTag("saveClip"),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = ink)
                        Spacer(Modifier.width(8.dp))
                        Text(label, color = ink, fontSize = 15.sp)
                    }
                    Text(
                        "移除",
                        color = accent,
                        fontSize = 15.sp,
                        modifier = Modifier
                            .clickable { store.removeClip(lookup) }
                            .padding(horizontal = 8.dp, vertical = 14.dp)
                    )
                }
            } else {
                // Enabled only after loading finishes with non-empty text. After a failed first
                // fetch, translation stays "" and the button stays disabled.
                InkButton(
                    label,
                    modifier = Modifier.padding(top = 24.dp).fillMaxWidth().testTag("saveClip"),
                    enabled = !loading && translation.isNotEmpty(),
                    icon = Icons.Outlined.Add
                ) {
                    // The US IPA is passed only when it is non-empty. A missing or empty IPA is
                    // sent as null.
                    store.saveClip(lookup, translation, entry?.ipaUS?.takeIf { it.isNotEmpty() })
                }
            }

            // The known toggle needs a structured entry, so passages and word lookups that fell
            // back never show it.
            if (isWord && entry != null) {
                // The label describes what a tap will do. If the word is already known, the tap
                // turns marking back on, and otherwise it turns marking off.
                val known = store.isKnown(lookup.text)
                Text(
                    if (known) "在正文中继续标注这个词" else "已认识，不再在正文标注",
                    color = muted,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clickable { store.setKnown(lookup.text, !known) }
                        .padding(vertical = 10.dp)
                )
            }
        }
    }
}

/**
 * Renders one accent button: the label, the IPA when there is one, and a speaker icon. Tapping
 * anywhere on the row calls onClick.
 */
@Composable
private fun Phonetic(label: String, ipa: String?, onClick: () -> Unit) {
    // mergeDescendants lets a screen reader read the label and IPA as one item. The icon has no
    // description of its own.
    Row(
        Modifier
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp)
            .semantics(mergeDescendants = true) { contentDescription = "${label}式发音 ${ipa.orEmpty()}" },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = faint, fontSize = 12.sp)
        // The IPA is wrapped in slashes and skipped when null or empty, so only the label and icon
        // remain.
        if (!ipa.isNullOrEmpty()) Text("/$ipa/", color = muted, fontSize = 14.sp)
        Icon(Icons.Outlined.VolumeUp, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
    }
}

/**
 * Lays out the primary part of speech and gloss on one row, then the other senses beneath them.
 */
@Composable
private fun Definition(entry: WordEntry) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
            // An empty part of speech is left out, so the gloss starts the row.
            if (entry.pos.isNotEmpty()) {
                Text(
                    entry.pos,
                    color = muted,
                    fontSize = 14.sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = FontFamily.Serif,
                    modifier = Modifier.padding(bottom = 2.dp)
                )
            }
            SelectionContainer {
                // Shares its testTag with the plain-translation text, so the same tag finds the
                // result in either branch.
                Text(
                    entry.gloss,
                    modifier = Modifier.testTag("translationResult"),
                    color = ink,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
        // Remaining senses, listed below the primary gloss.
        val extras = entry.senses.filter { it.meaning != entry.gloss }
        // Senses whose meaning equals the gloss are dropped. For example, senses (n., A) and (v.,
        // B) with gloss A list only (v., B).
        for (sense in extras) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // The minimum width of 28dp keeps meanings aligned when part-of-speech labels are
                // short or empty.
                Text(
                    sense.pos,
                    modifier = Modifier.widthIn(min = 28.dp),
                    color = faint,
                    fontSize = 13.sp,
                    fontStyle = FontStyle.Italic,
                    fontFamily = FontFamily.Serif
                )
                Text(sense.meaning, color = muted, fontSize = 15.sp)
            }
        }
    }
}
