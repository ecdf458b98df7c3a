package com.dalberix.folio

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ReaderTextTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val opening = "Once upon a time a Country Mouse lived in a little hole"

    @Test fun tapLooksUpTheWordAndDoubleTapTheParagraph() {
        rule.openBook("伊索寓言选")
        tap(page(), 1)
        rule.waitForText("Once")
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Once").fetchSemanticsNodes().isEmpty() }
        tap(page(), 2)
        rule.waitForText(opening, substring = true)
        rule.waitForText("收入句子本")
    }

    @Test fun recordedWordGetsItsGlossWhenGlossesAreOn() {
        rule.openBook("伊索寓言选")
        rule.runOnIdle { rule.store.record(WordEntry("hole", "hole", "", "", "n.", "洞", emptyList(), "zh-Hans")) }
        assertFalse("洞" in drawn())
        // The view's own menu toggles the glosses.
        rule.runOnIdle { page().menu() }
        assertTrue("洞" in drawn())
    }

    /** The first page's text view, once laid out. */
    private fun page(): ReaderInteractionTextView {
        var found: ReaderInteractionTextView? = null
        rule.waitUntil(10_000) { found = find(rule.activity.window.decorView); found?.layout != null }
        return found!!
    }

    private fun find(v: View): ReaderInteractionTextView? = when (v) {
        is ReaderInteractionTextView -> v.takeIf { it.text.startsWith(opening) }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }

    // Taps the start of the first line `taps` times, 100 ms apart. Legacy graphics lays each
    // paragraph out on one line and maps every x to offset 0, so only the line's start lands on a
    // known word, the page's first: "Once".
    private fun tap(view: ReaderInteractionTextView, taps: Int) {
        val layout = view.layout
        val x = view.totalPaddingLeft.toFloat()
        val y = view.totalPaddingTop + (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f
        val start = SystemClock.uptimeMillis()
        repeat(taps) { i ->
            val t = start + i * 100L
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // Past the double-tap timeout, so a single tap is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    // The strings the page view draws as plain text: only glosses go through drawText(String).
    private fun drawn(): List<String> {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        page().draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts
    }
}
