package com.dalberix.folio

import android.graphics.Canvas
import android.graphics.Paint
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class ReaderTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val id = "aesop-fables"
    private val saved get() = rule.store.state.positions.getValue(id)

    /**
     * Applies [change] to the loaded state, then opens the fables from the shelf. Not openBook: on a
     * short screen the filter row it waits for is below the fold.
     */
    private fun open(change: LibraryState.() -> LibraryState = { this }) {
        waitFor { rule.store.ready }
        rule.runOnIdle { rule.store.update(rule.store.state.change()) }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("伊索寓言选"))
        rule.onAllNodesWithText("伊索寓言选")[0].performClick()
        // Loaded and, in slide mode, cut into pages: no spinner left.
        waitFor { id in rule.store.state.positions && rule.onAllNodesWithTag("readerPageIndicator").fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    private fun indicator() = rule.onNodeWithTag("readerPageIndicator").fetchSemanticsNode()
        .config[SemanticsProperties.Text].joinToString { it.text }

    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000, what)

    // The chapter strip above the text toggles the bars, like a tap on the page.
    private fun chrome(title: String = "The Town Mouse and the Country Mouse") = rule.onNodeWithText(title).performClick()

    private fun more(item: String) {
        chrome()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText(item).performScrollTo().performClick()
    }

    // Robolectric's stub text layout puts each paragraph on one line whatever the type size, so a
    // short screen and the widest spacing the settings offer leave room for two paragraphs a page.
    @Config(qualifiers = "h320dp")
    @Test fun turningAPageSavesPositionAndShowsThePage() {
        open { copy(fontSize = 32f, reader = reader.copy(lineSpacing = 16f, paragraphSpacing = 32f)) }
        waitFor { indicator().startsWith("第 1 章 · 1 / ") && !indicator().endsWith("/ 1 页") }
        rule.onNodeWithTag("readerText").performTouchInput { swipeLeft() }
        waitFor { saved.paragraph > 0 || saved.offset > 0 }
        assertTrue(saved.progress!! > 0f)
        assertTrue(indicator(), indicator().startsWith("第 1 章 · 2 / "))
    }

    @Test fun scrollModeGoesToTheNextChapterAndFinishesTheBook() {
        open { copy(positions = mapOf(id to Position(2)), reader = reader.copy(mode = "scroll")) }
        rule.onNodeWithTag("readerText").performScrollToNode(hasText("读下一章"))
        rule.onNodeWithText("读下一章").performClick()
        waitFor { saved.chapter == 3 }
        rule.onNodeWithTag("readerText").performScrollToNode(hasText("读完了，回到书架"))
        rule.onNodeWithText("读完了，回到书架").performClick()
        rule.waitForText("全部")
        assertTrue(saved.completed)
    }

    @Test fun tapShowsTheBarsAndTheSliderJumps() {
        open()
        chrome()
        rule.onNodeWithText("伊索寓言选").assertExists()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        waitFor { saved.chapter == 2 }
        rule.onNodeWithContentDescription("添加书签").assertDoesNotExist()
        waitFor { indicator().startsWith("第 3 章 · 1 / ") }
    }

    @Test fun searchFindsAWordAndJumpsToIt() {
        open()
        more("搜本书")
        rule.onNode(hasSetTextAction()).performTextInput("hunters")
        waitFor { rule.onAllNodes(hasText("hunters", substring = true)).fetchSemanticsNodes().size > 1 }
        rule.onNode(hasText("hunters", substring = true) and !hasSetTextAction()).performClick()
        waitFor { saved.chapter == 3 }
        assertEquals(2, saved.paragraph)
    }

    @Test fun bookmarkIsAddedAndRemovedHere() {
        val here = Position(1, 2, offset = 5)
        open { copy(positions = mapOf(id to here)) }
        chrome("The Tortoise and the Hare")
        rule.onNodeWithContentDescription("添加书签").performClick()
        rule.onNodeWithContentDescription("移除书签").assertExists()
        assertEquals(here, rule.store.state.bookmarks.single().position())
        rule.onNodeWithContentDescription("移除书签").performClick()
        rule.onNodeWithContentDescription("添加书签").assertExists()
        assertTrue(rule.store.state.bookmarks.isEmpty())
    }

    @Test fun notesSheetJumpsToAClip() {
        val clip = Clip(text = "The North Wind agreed", translation = "北风同意了", context = "", bookID = id,
            bookTitle = "Aesop's Fables", chapter = 2, paragraph = 1, kind = "sentence")
        open { copy(clips = listOf(clip)) }
        more("本书摘录")
        rule.onNodeWithText(clip.text).performClick()
        waitFor { saved.chapter == 2 }
        assertEquals(1, saved.paragraph)
    }

    @Test fun dimSliderDarkensThePage() {
        open()
        more("阅读设置")
        rule.slide("调暗", 0.5f)
        rule.onNodeWithText("关闭").performClick()
        // Hides the bars again; the indicator lies under the bottom bar, so its click is called.
        rule.onNodeWithTag("readerPageIndicator").performSemanticsAction(SemanticsActions.OnClick)
        // Legacy graphics keep no pixels, so the page is drawn into a canvas that notes the colour
        // of every rectangle that covers the whole window.
        val covers = mutableListOf<Int>()
        rule.runOnIdle {
            val window = rule.activity.window.decorView
            window.draw(object : Canvas() {
                override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) {
                    if (right - left == window.width.toFloat() && bottom - top == window.height.toFloat()) covers += paint.color
                }
            })
        }
        assertTrue(covers.toString(), 0x80000000.toInt() in covers)
    }

    @Test fun readingTimeIsCounted() {
        open()
        // The reader's effects, the timer's delays among them, run on the test's main clock.
        rule.mainClock.advanceTimeBy(16_000)
        waitFor { rule.store.todaySeconds >= 15 }
    }
}
