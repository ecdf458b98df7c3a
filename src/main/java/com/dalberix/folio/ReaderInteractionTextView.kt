package com.dalberix.folio

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spannable
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.view.ContextMenu
import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.TextView
import androidx.compose.ui.graphics.toArgb

/**
 * 阅读正文：单击或长按查词，长按后拖动选句，双击查整段，点空白切换菜单栏；可在词下画释义。
 */
class ReaderInteractionTextView(context: Context) : TextView(context) {
    var menu: () -> Unit = {}
    var select: (Int, Int, Boolean) -> Unit = { _, _, _ -> }
    var blank: () -> Unit = {}
    var showGlosses = false
        set(value) { if (field != value) { field = value; invalidate() } }
    var paper = 0
        set(value) { if (field != value) { field = value; invalidate() } }
    private var glosses: Map<String, String> = emptyMap()

    // The word a long press started on, and the span the finger has dragged over since.
    private var anchor: IntRange? = null
    private var picked: IntRange? = null
    private val highlight = BackgroundColorSpan(Accent.copy(alpha = 0.25f).toArgb())
    private val glossPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val backing = Paint()

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Confirmed only after the double-tap timeout, so a double tap never also looks up a word.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val word = wordAt(e.x, e.y)
            if (word == null) blank() else select(word.first, word.last + 1, false)
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Callers find the paragraph from the start offset, so any character in it will do.
            offsetAt(e.x, e.y)?.let { select(it, it, true) }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val word = wordAt(e.x, e.y)
            if (word == null) {
                // Long press on a word is taken by lookup; elsewhere it opens the view's own menu.
                showContextMenu(e.x, e.y)
                return
            }
            anchor = word
            mark(word)
            // Keeps the pager from taking the drag as a page swipe.
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    })

    fun setGlosses(map: Map<String, String>) {
        if (map != glosses) { glosses = map; invalidate() }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestures.onTouchEvent(event)
        val start = anchor ?: return true
        when (event.actionMasked) {
            // Over a gap between words the last selection stays.
            MotionEvent.ACTION_MOVE -> wordAt(event.x, event.y)?.let { mark(ReadingSelection.extend(start, it)) }
            MotionEvent.ACTION_UP -> {
                val range = picked ?: start
                clearMark()
                select(range.first, range.last + 1, false)
            }
            MotionEvent.ACTION_CANCEL -> clearMark()
        }
        return true
    }

    override fun onCreateContextMenu(contextMenu: ContextMenu) {
        super.onCreateContextMenu(contextMenu)
        contextMenu.add("显示/隐藏释义").setOnMenuItemClickListener { menu(); true }
    }

    private fun mark(range: IntRange) {
        picked = range
        (text as? Spannable)?.setSpan(highlight, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun clearMark() {
        (text as? Spannable)?.removeSpan(highlight)
        anchor = null
        picked = null
    }

    /** Offset of the character under a point, or null when the point is off every line's text. */
    private fun offsetAt(x: Float, y: Float): Int? {
        val layout = layout ?: return null
        val px = x - totalPaddingLeft + scrollX
        val py = y - totalPaddingTop + scrollY
        if (py < 0 || py > layout.height || text.isEmpty()) return null
        val line = layout.getLineForVertical(py.toInt())
        if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, px)
        // The nearest boundary can lie after the touched character; step back onto the character.
        val hit = if (offset > layout.getLineStart(line) && layout.getPrimaryHorizontal(offset) > px) offset - 1 else offset
        return hit.coerceAtMost(text.length - 1)
    }

    private fun wordAt(x: Float, y: Float): IntRange? =
        offsetAt(x, y)?.let { ReadingSelection.word(text.toString(), it) }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val layout = layout ?: return
        if (!showGlosses || glosses.isEmpty()) return
        val all = text.toString()
        glossPaint.textSize = ReaderPreferences.glossTextPx(textSize, resources.displayMetrics.density)
        glossPaint.color = currentTextColor
        glossPaint.alpha = 190
        backing.color = paper
        val metrics = glossPaint.fontMetrics
        canvas.save()
        canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
        for (line in 0 until layout.lineCount) {
            // Words never break across lines here (simple breaking, no hyphens), so each line is
            // scanned on its own, which keeps the word search short.
            val lineStart = layout.getLineStart(line)
            val lineText = all.substring(lineStart, layout.getLineEnd(line))
            // Just under the descenders, in the line spacing, so the text itself never moves.
            val top = layout.getLineBaseline(line) + layout.paint.descent()
            var i = 0
            while (i < lineText.length) {
                val word = if (lineText[i].isLetter()) ReadingSelection.word(lineText, i) else null
                if (word == null) { i++; continue }
                i = word.last + 1
                val gloss = glosses[lineText.substring(word).lowercase()] ?: continue
                val left = layout.getPrimaryHorizontal(lineStart + word.first)
                val center = left + layout.paint.measureText(lineText, word.first, word.last + 1) / 2
                val half = glossPaint.measureText(gloss) / 2
                // Filled with the paper colour so the gloss reads over a descender or the next line.
                canvas.drawRect(center - half - 2, top, center + half + 2, top + metrics.descent - metrics.ascent, backing)
                canvas.drawText(gloss, center - half, top - metrics.ascent, glossPaint)
            }
        }
        canvas.restore()
    }
}
