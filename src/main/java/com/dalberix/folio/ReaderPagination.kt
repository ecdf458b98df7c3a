/*
 * Splits a chapter's text into screen-sized pages by laying out the not-yet-paged remainder with
 * StaticLayout and cutting after the last line that fits the height. readerStyledText gives each
 * pass the same paragraph-gap spans, so those gaps count toward a page's height. pageFor maps a
 * chapter and character offset back to a page index.
 */
package com.dalberix.folio

import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object ReaderPagination {
    suspend fun pages(
        document: ReaderDocument,
        width: Int,
        height: Int,
        size: Float,
        density: Float,
        options: ReaderPreferences
    ): List<ReaderPage> {
        require(width > 0 && height > 0)
        val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = size
            typeface = options.typeface()
        }
        val result = mutableListOf<ReaderPage>()
        var cursor = 0
        while (cursor < document.text.length) {
            // Stops pagination when the coroutine is cancelled, checked once per page.
            coroutineContext.ensureActive()
            // The whole remainder is laid out again on each pass, so each page costs time
            // proportional to the text still left.
            val remaining = document.text.substring(cursor)
            val styled = readerStyledText(remaining, options, density)
            val layout = StaticLayout.Builder.obtain(styled, 0, remaining.length, paint, width)
                .setIncludePad(false)
                .setLineSpacing(options.lineSpacingPx(density), 1f)
                .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .setJustificationMode(
                    if (options.justified) Layout.JUSTIFICATION_MODE_INTER_WORD else Layout.JUSTIFICATION_MODE_NONE
                )
                .build()
            val lastVisibleLine = (0 until layout.lineCount)
                .lastOrNull { layout.getLineBottom(it) <= height - 2 }
                ?: 0
            // Line ends are relative to the substring, so cursor is added back to make them
            // absolute. For example, cursor 1200 plus line end 480 gives 1680.
            val end = minOf(layout.getLineEnd(lastVisibleLine) + cursor, document.text.length)
            // Stops the loop from repeating forever when a page would take no characters.
            if (end <= cursor) error("阅读区域太小，请调小字号。")
            result.add(
                ReaderPage(
                    chapter = document.chapter,
                    start = cursor,
                    end = end,
                    text = document.text.substring(cursor, end)
                )
            )
            cursor = end
        }
        return result
    }

    /**
     * Finds the last page in the chapter that starts at or before absolute. For starts 0, 500 and
     * 1000 with absolute 700, the result is index 1. If no page matches, it returns 0.
     */
    fun pageFor(pages: List<ReaderPage>, chapter: Int, absolute: Int): Int =
        pages.indexOfLast { it.chapter == chapter && it.start <= absolute }.coerceAtLeast(0)
}

fun readerStyledText(text: String, options: ReaderPreferences, density: Float): SpannableString {
    val styled = SpannableString(text)
    text.forEachIndexed { index, character ->
        if (character == '\n') {
            // The gap is paragraphSpacing times density, truncated to whole pixels, and the span
            // covers only the newline character.
            styled.setSpan(
                ParagraphGap((options.paragraphSpacing * density).toInt()),
                index,
                index + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    return styled
}
