/*
 * Shows a paragraph as a selectable serif TextView inside Compose and hands words to the caller
 * through select. A long-press selection gets an extra action-menu item that sends the selected
 * text, and a single tap on English letters sends the whole word under the finger.
 */
package com.dalberix.folio

import android.graphics.Typeface
import android.view.ActionMode
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.widget.TextView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun SelectableParagraph(
    text: String,
    fontSize: Float,
    selected: Boolean,
    modifier: Modifier = Modifier,
    select: (String) -> Unit,
) {
    // The view and its listeners are built once in factory, so they read this state to call the
    // newest select.
    val callback by rememberUpdatedState(select)
    AndroidView(modifier = modifier, factory = { context ->
        TextView(context).apply {
            setTextIsSelectable(true); setPadding(0, 0, 0, 0)
            typeface = Typeface.create("serif", Typeface.NORMAL)
            // Adds 8dp of extra spacing converted to pixels, for example 22px at density 2.75.
            setLineSpacing(8f * resources.displayMetrics.density, 1f)

            // 长按选词后，在系统操作菜单内提供“翻译 / 收藏”入口。
            customSelectionActionModeCallback = object : ActionMode.Callback {
                override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
                    // Id 9001 links this item to the click check below.
                    menu.add(0, 9001, 0, "翻译 / 收藏"); return true
                }
                override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
                override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
                    if (item.itemId != 9001) return false
                    // selectionStart is -1 with no selection, and end is kept at least start, so
                    // an empty or reversed range sends nothing.
                    val start = selectionStart.coerceAtLeast(0)
                    val end = selectionEnd.coerceAtLeast(start)
                    if (end > start) callback(this@apply.text.subSequence(start, end).toString())
                    mode.finish(); return true
                }
                override fun onDestroyActionMode(mode: ActionMode) = Unit
            }

            // 点英文时把点中的整词交给回调。
            val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
                // Returning true on down lets the detector follow the gesture up to the tap.
                override fun onDown(e: MotionEvent) = true
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    val layout = layout ?: return false
                    val line = layout.getLineForVertical(e.y.toInt())
                    // Taps beside a line's text are dropped, since the offset lookup would snap to
                    // the nearest character.
                    if (e.x < layout.getLineLeft(line) || e.x > layout.getLineRight(line)) return false
                    val offset = layout.getOffsetForHorizontal(line, e.x)
                    // Offset 5 in "Hi, the world" lies in match range 4..6, so "the" is sent.
                    val word = Regex("[A-Za-z]+(?:['’’-][A-Za-z]+)*").findAll(this@apply.text)
                        .firstOrNull { offset in it.range }?.value
                    word?.let(callback)
                    return false
                }
            })
            setOnTouchListener { view, event ->
                detector.onTouchEvent(event); view.onTouchEvent(event)
                // The view still gets each event so selection keeps working, and the listener
                // consumes every event.
                if (event.action == MotionEvent.ACTION_UP) view.performClick(); true
            }
        }
    }, update = { view ->
        if (view.text.toString() != text) view.text = text
        view.textSize = fontSize
        view.setTextColor(if (selected) 0xFFDADBD2.toInt() else 0xFF292C25.toInt())
    })
}
