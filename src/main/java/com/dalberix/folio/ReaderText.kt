/*
 * Shows styled reading text with tappable words by wrapping a ReaderInteractionTextView in
 * Compose. On every update, the callbacks, glosses, gloss visibility and paper colour are pushed
 * into the view. Text, size, typeface, line spacing, justification and ink are reapplied only when
 * a key cached in the view's tag changes.
 */
package com.dalberix.folio

import android.graphics.text.LineBreaker
import android.text.Layout
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView

/** 可点词的正文视图；回调经 rememberUpdatedState 始终调用最新传入的版本。 */
@Composable
fun ReaderText(
    text: String,
    fontSize: Float,
    theme: String,
    options: ReaderPreferences,
    modifier: Modifier = Modifier,
    blank: () -> Unit = {},
    glosses: Map<String, String> = emptyMap(),
    menu: () -> Unit = {},
    select: (Int, Int, Boolean) -> Unit,
) {
    val currentMenu by rememberUpdatedState(menu)
    val currentSelect by rememberUpdatedState(select)
    val currentBlank by rememberUpdatedState(blank)
    AndroidView(
        modifier = modifier,
        factory = {
            ReaderInteractionTextView(it).apply {
                // Simple line breaking with no hyphenation is set once when the view is created
                // and is not part of the key.
                breakStrategy = LineBreaker.BREAK_STRATEGY_SIMPLE
                hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
            }
        },
        update = { view ->
            view.menu = { currentMenu() }
            view.select = { first, last, wholeParagraph -> currentSelect(first, last, wholeParagraph) }
            view.blank = { currentBlank() }
            view.setGlosses(glosses)
            view.showGlosses = options.glosses
            view.paper = readerPaper(theme).toArgb()
            // 仅在内容或排版参数变化时重新设置文本
            val key = listOf(text, fontSize, options.layoutKey, theme)
            if (view.tag != key) {
                // The text is stored as SPANNABLE so its spans can be changed later; density
                // converts the preference values to pixels.
                view.setText(readerStyledText(text, options, view.resources.displayMetrics.density), TextView.BufferType.SPANNABLE)
                view.textSize = fontSize
                view.typeface = options.typeface()
                view.setLineSpacing(options.lineSpacingPx(view.resources.displayMetrics.density), 1f)
                view.justificationMode = if (options.justified) LineBreaker.JUSTIFICATION_MODE_INTER_WORD else LineBreaker.JUSTIFICATION_MODE_NONE
                view.setTextColor(readerInk(theme).toArgb())
                // The key is compared by list equality. Changing only fontSize from 18f to 20f
                // rebuilds the text and every style, while changes to glosses or showGlosses never
                // do.
                view.tag = key
            }
        }
    )
}
