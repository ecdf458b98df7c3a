/*
 * A UI test of reader settings. From the 我的 tab it picks up-and-down scrolling, sets the font-size
 * slider to 24 through its semantics action, then opens a book. Scrolling the tagged reader text
 * to 读下一章 needs a scrollable reader, so it shows that the scrolling mode took effect. A restarted
 * store must read fontSize 24, which shows that the slider's value was saved.
 */
package com.dalberix.folio

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun settingsTabSwitchesToScrollingAndKeepsTheFontSize() {
        rule.waitForText("全部")
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        rule.onNodeWithText("字体、主题与翻页").performClick()
        rule.onNodeWithText("上下滚动").performScrollTo().performClick()
        rule.slide("字号", 24f)
        rule.onNodeWithText("关闭").performClick()
        rule.onNode(hasText("书架") and hasClickAction()).performClick()
        rule.openBook("快乐王子")
        rule.onNode(hasTestTag("readerText") and hasScrollAction()).performScrollToNode(hasText("读下一章"))
        assertEquals(24f, rule.restarted().state.fontSize)
    }
}
