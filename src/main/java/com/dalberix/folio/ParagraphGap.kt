package com.dalberix.folio

import android.graphics.Paint
import android.text.style.LineHeightSpan

/**
 * Adds extra space below each line that ends a paragraph.
 */
internal class ParagraphGap(private val gap: Int) : LineHeightSpan {
    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        v: Int,
        fm: Paint.FontMetricsInt
    ) {
        // Only a line ending in a newline closes a paragraph. A final line without one gets no
        // gap.
        if (end > 0 && text[end - 1] == '\n') {
            fm.descent += gap
            fm.bottom += gap
        }
    }
}
