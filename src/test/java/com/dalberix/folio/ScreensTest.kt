/*
 * Compose UI tests that drive MainActivity under Robolectric: the shelf's filters, search and
 * featured book, the notebook's tabs, search and clip sheet, the review cards, exporting clips and
 * the error dialog. Each test seeds the store through ready or seedClips before touching the
 * screen. It then checks both the nodes shown and the saved LibraryState, so a screen that shows a
 * change without storing it fails. exists looks across all matching nodes and serves the absence
 * checks.
 */
package com.dalberix.folio

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 10 seconds for the store to load. Then, on the UI thread once idle, it replaces
     * the state with change applied to the loaded state.
     */
    private fun ready(change: (LibraryState) -> LibraryState = { it }) {
        rule.waitUntil(10_000) { rule.store.ready }
        rule.runOnIdle { rule.store.update(change(rule.store.state)) }
    }

    /**
     * Two word clips and one sentence clip, all from the fables book. Later steps refer to them by
     * the ids a, b and c.
     */
    private fun seedClips() = ready {
        fun clip(id: String, text: String, tr: String, kind: String = "word") =
            Clip(id, text, tr, "A Hare was always boasting.", "aesop-fables", "伊索寓言选", 1, 0, kind)
        it.copy(clips = listOf(clip("a", "Hare", "n. 野兔"), clip("b", "boasting", "吹嘘"), clip("c", "Slow and steady wins.", "慢而稳者胜。", "sentence")))
    }

    private fun exists(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * The 书架 label disappearing is taken as the reader having opened.
     */
    private fun readerOpens() =
        rule.waitUntil(10_000) { !exists("书架") }

    @Test fun shelfSearchFiltersAndContinueReading() {
        // One book is in progress, one is finished and one was never opened, so the filters read
        // 3, 1 and 1.
        ready { it.copy(positions = mapOf("aesop-fables" to Position(1), "happy-prince" to Position(completed = true)), lastBookID = "aesop-fables") }
        rule.onNodeWithContentDescription("伊索寓言选，继续阅读，已读", substring = true).assertExists()
        for (c in listOf("全部 3 本", "在读 1 本", "读完 1 本")) rule.onNodeWithContentDescription(c).assertExists()
        rule.onNodeWithContentDescription("在读 1 本").performClick()
        // The list may not show every book at once, so each check scrolls first.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("伊索寓言选"))
        assertTrue(!exists("快乐王子") && !exists("汉赛尔与格莱特"))
        rule.onNodeWithContentDescription("读完 1 本").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("快乐王子"))
        assertTrue(!exists("汉赛尔与格莱特"))
        rule.onNodeWithContentDescription("全部 3 本").performClick()
        rule.onNode(hasScrollAction()).performScrollToNode(hasTestTag("bookSearch"))

        rule.onNodeWithTag("bookSearch").performTextInput("Prince")
        // Searching also updates the count on the all filter.
        rule.onNodeWithContentDescription("全部 1 本").assertExists()
        assertTrue(exists("快乐王子") && !exists("伊索寓言选"))
        rule.onNodeWithTag("bookSearch").performTextReplacement("zzz")
        rule.onNodeWithText("没有找到「zzz」").assertExists()
        rule.onNodeWithTag("bookSearch").performTextClearance()

        rule.onNodeWithTag("featuredBook").performClick()
        readerOpens()
        // The reader stores a progress fraction once the featured book's content is loaded.
        rule.waitUntil(10_000) { rule.store.state.positions.getValue("aesop-fables").progress != null }
    }

    @Test fun notebookTabsSearchAndClipSheet() {
        seedClips()
        rule.onNodeWithText("摘录").performClick()
        // The word tab counts 2 clips and the sentence tab 1.
        rule.onNodeWithText("单词 2").assertExists()
        rule.onNodeWithText("句子 1").performClick()
        assertTrue(exists("Slow and steady wins.") && !exists("Hare"))
        rule.onNodeWithText("单词 2").performClick()
        // Search matches translations too, so 野兔 finds Hare.
        rule.onNode(hasSetTextAction()).performTextInput("野兔")
        assertTrue(exists("Hare") && !exists("boasting"))
        rule.onNode(hasSetTextAction()).performTextClearance()

        // Note and mastered are kept when the sheet is collapsed.
        rule.onNodeWithText("Hare").performClick()
        rule.waitForText("笔记")
        // Index 1 is the note field; index 0 is the notebook's search box.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("跑得快")
        rule.onNodeWithText("已掌握").performClick()
        rule.onNodeWithText("收起").performClick()
        rule.waitUntil(5_000) { !exists("笔记") }
        rule.store.state.clips.first { it.id == "a" }.let { assertTrue(it.mastered && it.note == "跑得快") }
        // Only boasting is left unmastered.
        rule.onNodeWithText("复习 1 个未掌握的单词").assertExists()

        rule.onNode(hasScrollAction()).performScrollToNode(hasText("boasting"))
        rule.onNodeWithText("boasting").performClick()
        rule.waitForText("删除")
        // Deleting removes the clip from the store and drops the word count to 1.
        rule.onNodeWithText("删除").performClick()
        rule.waitForText("单词 1")
        assertTrue(!exists("boasting") && rule.store.state.clips.none { it.id == "b" })

        rule.onNodeWithText("Hare").performClick()
        rule.waitForText("回到原文", substring = true)
        // 回到原文 opens the reader at the clip's place, so the stored chapter afterwards equals the 1
        // seeded in each clip.
        rule.onNodeWithText("回到原文", substring = true).performScrollTo().performClick()
        readerOpens()
        rule.waitForIdle()
        assertEquals(1, rule.store.state.positions.getValue("aesop-fables").chapter)
    }

    /**
     * Cards follow clip order: Hare is remembered and boasting forgotten, so only the first clip
     * ends up mastered. The sentence clip is not among the two words reviewed and stays
     * unmastered.
     */
    @Test fun reviewCardsRunToTheSummary() {
        seedClips()
        rule.onNodeWithText("摘录").performClick()
        rule.onNodeWithText("复习 2 个未掌握的单词").performClick()
        rule.waitForText("1 / 2")
        rule.onNodeWithText("显示释义").performClick()
        rule.onNodeWithText("记住了").performClick()
        rule.onNodeWithText("2 / 2").assertExists()
        rule.onNodeWithText("显示释义").performClick()
        rule.onNodeWithText("忘记了").performClick()
        rule.onNodeWithText("复习完成").assertExists()
        rule.onNodeWithText("记住 1 个，1 个留待下次。").assertExists()
        assertEquals(listOf(true, false, false), rule.store.state.clips.map { it.mastered })
        rule.onNodeWithText("完成").performClick()
        // Back on the notebook, one unmastered word is left to review.
        rule.waitForText("复习 1 个未掌握的单词")
    }

    @Test fun exportSharesClipsAsPlainText() {
        seedClips()
        rule.onNodeWithText("摘录").performClick()
        rule.onNodeWithContentDescription("导出摘录").performClick()
        // The share sheet is a chooser wrapping a plain-text ACTION_SEND whose text equals the
        // store's exportText.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(rule.store.exportText(), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun errorDialogShowsAndClears() {
        ready()
        // Setting error on the store is enough to show the dialog. Pressing 好 clears the error to
        // null and closes the dialog.
        rule.runOnIdle { rule.store.error = "出了点问题" }
        rule.onNodeWithText("提示").assertExists()
        rule.onNodeWithText("出了点问题").assertExists()
        rule.onNodeWithText("好").performClick()
        rule.waitForIdle()
        assertNull(rule.store.error)
        assertTrue(!exists("提示"))
    }
}
