package com.dalberix.folio

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ReaderTextTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val opening = "Once upon a time a Country Mouse lived in a little hole"

    @Test fun tapLooksUpTheWordAndDoubleTapTheParagraph() {
        rule.openBook("伊索寓言选")
        tapLineStart(rule.firstPage(), 1)
        rule.waitForText("Once")
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Once").fetchSemanticsNodes().isEmpty() }
        tapLineStart(rule.firstPage(), 2)
        rule.waitForText(opening, substring = true)
        rule.waitForText("收入句子本")
    }

    @Test fun recordedWordGetsItsGlossWhenGlossesAreOn() {
        rule.openBook("伊索寓言选")
        rule.runOnIdle { rule.store.record(WordEntry("hole", "hole", "", "", "n.", "洞", emptyList(), "zh-Hans")) }
        assertFalse("洞" in drawn())
        // The view's own menu toggles the glosses.
        rule.runOnIdle { rule.firstPage().menu() }
        assertTrue("洞" in drawn())
    }

    // The strings the page view draws as plain text: only glosses go through drawText(String).
    private fun drawn(): List<String> {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        rule.firstPage().draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
        })
        return texts
    }
}
