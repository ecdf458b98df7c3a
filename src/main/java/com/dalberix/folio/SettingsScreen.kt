/*
 * Builds the settings screen: reading stats, an entry to reader settings, translation setup with a
 * connection test, clip export, the update card and an about section, all laid out in one
 * scrolling column. The fields the user edits live in Compose state seeded from LibraryStore when
 * the screen is first composed. Language and model changes are saved by a LaunchedEffect as they
 * happen. The access code is handed only to testConnection, together with the busy and result
 * states it reports back through. The reader sheet and the language picker are drawn after the
 * column, so they appear above it while their flags are true.
 */
package com.dalberix.folio

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(store: LibraryStore) {
    // Seeded once from the store; the remember has no keys, so later store changes do not reach
    // these fields while the screen stays composed.
    // testConnection works on the states themselves; the delegates below read and write them.
    val keyState = remember { mutableStateOf(store.vault.read()) }
    // Both values are read from store.settings, so the picker and the model chips open on the
    // saved choices.
    val modelState = remember { mutableStateOf(store.settings.model) }
    val targetState = remember { mutableStateOf(store.settings.target) }
    // Delegates over the same state objects, so a write from the UI and a write from
    // testConnection both reach the other side.
    var apiKey by keyState
    var model by modelState
    var target by targetState
    var targetPickerShown by remember { mutableStateOf(false) }
    // The Boolean marks success and the String is the message shown with it. Null hides the status
    // row, and editing the code or the model resets it to null, so an old result is not shown
    // against new input.
    val resultState = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // While true, the test button is disabled and its label changes, so a second test cannot start
    // until the first one ends.
    val busyState = remember { mutableStateOf(false) }
    var result by resultState
    var busy by busyState
    // The scope is tied to this composition, so a test still running is cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var readerShown by remember { mutableStateOf(false) }

    Column(
        Modifier
            .fillMaxSize()
            .background(paper)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(top = 8.dp, bottom = 32.dp),
    ) {
        Text(
            "我的",
            color = ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(vertical = 6.dp),
        )
        Row(Modifier.padding(top = 16.dp)) {
            // Integer division drops partial minutes: 119 seconds shows as 1. The week figure sums
            // every entry of weekSeconds before dividing.
            Stat((store.todaySeconds / 60).toString(), "今日分钟", Modifier.weight(1f))
            Stat((store.weekSeconds.sum() / 60).toString(), "本周分钟", Modifier.weight(1f))
            Stat(store.state.clips.size.toString(), "摘录", Modifier.weight(1f))
        }

        Heading("阅读")
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { readerShown = true }
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("字体、主题与翻页", color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Icon(Icons.Outlined.ChevronRight, null, tint = faint)
        }

        Heading("翻译")
        BasicTextField(
            value = apiKey,
            onValueChange = { apiKey = it; result = null },
            singleLine = true,
            textStyle = TextStyle(color = ink, fontSize = 16.sp),
            visualTransformation = PasswordVisualTransformation(),
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the input and only while the field is empty.
                    if (apiKey.isEmpty()) {
                        Text("服务访问码", color = faint, fontSize = 16.sp)
                    }
                    inner()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
                .background(field, RoundedCornerShape(9.dp))
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .semantics { contentDescription = "服务访问码" },
        )
        Row(
            Modifier
                .padding(top = 10.dp)
                .fillMaxWidth()
                .clickable { targetPickerShown = true }
                .padding(vertical = 10.dp)
                .testTag("targetLanguage"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("译成", color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Shows the current target through TargetLanguage.name; choosing a new one happens in
            // the dialog near the end.
            Text(TargetLanguage.name(target), color = accent, fontSize = 15.sp)
            Icon(Icons.Outlined.ChevronRight, null, tint = faint)
        }
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("模型", color = ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            // Two fixed model ids, each paired with its label. The chip whose id equals model gets
            // inverted colours, so with model "qwen-mt-flash" the second chip has an ink
            // background and paper text. A stored id outside this list highlights neither chip.
            listOf("qwen-mt-plus" to "Plus · 更准确", "qwen-mt-flash" to "Flash · 更快").forEach { (value, label) ->
                Text(
                    label,
                    color = if (model == value) paper else ink,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .background(if (model == value) ink else field, RoundedCornerShape(7.dp))
                        .clickable { model = value; result = null }
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                        .semantics { selected = model == value },
                )
            }
        }
        Row(Modifier.padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            InkButton(
                label = if (busy) "正在连接…" else "保存并测试连接",
                modifier = Modifier.weight(1f),
                enabled = !busy && apiKey.isNotBlank(),
                // Saves, then tries one translation, so the status tells whether the code works.
                action = { scope.launch { testConnection(store, busyState, resultState, modelState, targetState, keyState) } },
            )
        }
        // Destructures the pair; success uses the muted tint and a check icon, failure uses the
        // accent tint and an error icon.
        result?.let { (ok, text) ->
            Row(
                Modifier.padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    if (ok) Icons.Outlined.Check else Icons.Outlined.ErrorOutline,
                    null,
                    tint = if (ok) muted else accent,
                    modifier = Modifier.size(16.dp),
                )
                Text(text, color = if (ok) muted else accent, fontSize = 13.sp)
            }
        }
        // Explains how lookups and translations work, where the code is kept and that results are
        // cached for offline use.
        Note("查词显示音标、词性和释义，整句与段落译成所选语言。访问码加密保存在设备上；查词时选中的文字和所在段落经语言学家服务发给 Qwen，结果会缓存，离线可再看。")

        Heading("数据")
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = store.state.clips.isNotEmpty()) {
                    // Sends the export as plain text. store.exportText() runs at click time, so
                    // the text includes clips added since the screen was composed.
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, store.exportText())
                    }
                    // The chooser makes the system ask which app receives the text.
                    context.startActivity(Intent.createChooser(intent, "导出摘录"))
                }
                .padding(vertical = 14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "导出全部摘录",
                color = if (store.state.clips.isEmpty()) faint else accent,
                fontSize = 16.sp,
            )
        }
        Note("书库、进度和摘录只保存在这台设备上，暂不支持同步。导出为纯文本。")

        Heading("应用更新")
        // The update section is drawn entirely by UpdateCard from store.updates.
        UpdateCard(store.updates)

        Heading("关于")
        // The tint recolours the drawable in the ink colour, and the second argument gives it an
        // accessible name.
        Icon(
            painterResource(R.drawable.ic_linguist_wordmark),
            "Linguist",
            tint = ink,
            modifier = Modifier.padding(top = 14.dp).width(86.dp).height(26.dp),
        )
        Text(
            "版本 0.8.1",
            color = muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 10.dp),
        )
        Text(
            "Qwen-MT 接口说明",
            color = accent,
            fontSize = 15.sp,
            modifier = Modifier
                .clickable {
                    // Opens the API documentation page in whatever app handles a view intent for
                    // web links.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://help.aliyun.com/zh/model-studio/qwen-mt-api"),
                        ),
                    )
                }
                .padding(vertical = 12.dp),
        )
        Note("内置书籍来自 Project Gutenberg，原文与许可随应用提供，每本书的来源见目录底部。")
    }

    // The flag is cleared through onDismiss, so the reader sheet closes itself by calling it.
    if (readerShown) ReaderSettings(store = store, onDismiss = { readerShown = false })

    // Persist the chosen language and model as soon as either changes.
    LaunchedEffect(target, model) {
        // The effect also runs on first composition; this check skips the write when nothing
        // differs from the store. The key passed is store.vault.read(), not apiKey, so a code
        // typed but not yet tested is not saved by a language or model change. runCatching
        // discards any error from the save.
        if (target != store.settings.target || model != store.settings.model) {
            runCatching {
                store.saveSettings(
                    store.settings.copy(model = model, target = target),
                    store.vault.read(),
                )
            }
        }
    }
    if (targetPickerShown) {
        // The confirm button only closes the dialog. A pick is applied by tapping a row, which
        // sets target and so restarts the save effect above.
        AlertDialog(
            onDismissRequest = { targetPickerShown = false },
            confirmButton = {
                TextButton(onClick = { targetPickerShown = false }) { Text("完成") }
            },
            title = { Text("译成") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Each entry destructures into the stored value and the label shown for it.
                    TargetLanguage.all.forEach { (value, label) ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    target = value
                                    targetPickerShown = false
                                }
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(label, color = ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
                            // The check marks the row whose value equals the current target.
                            if (target == value) Icon(Icons.Outlined.Check, null, tint = accent)
                        }
                    }
                }
            },
            containerColor = paper,
        )
    }
}

@Composable
private fun Stat(number: String, label: String, modifier: Modifier) {
    // Merging descendants lets screen readers read the number and its label as one item.
    Column(modifier.semantics(mergeDescendants = true) {}) {
        Text(number, color = ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
        Text(label, color = muted, fontSize = 12.sp)
    }
}

@Composable
private fun Heading(label: String) {
    // The top padding sets the gap between sections, and the heading semantics let screen readers
    // jump from section to section.
    Column(Modifier.padding(top = 32.dp)) {
        Text(
            label,
            color = muted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp).semantics { heading() },
        )
        HorizontalDivider(thickness = 0.5.dp, color = rule)
    }
}

@Composable
private fun Note(text: String) {
    // Small muted text placed under a section to explain its behaviour.
    Text(text, color = muted, fontSize = 12.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 8.dp))
}
