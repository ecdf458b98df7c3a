/*
 * A start-up check: once the shelf shows 全部, a node reads 3, and each bundled title is found after
 * scrolling the shelf to it, since not every title need be on screen at once.
 */
package com.dalberix.folio

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsTheBundledBooksOnTheShelf() {
        rule.waitUntil(10_000) { rule.onAllNodesWithText("全部").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("3").assertExists()
        for (title in listOf("伊索寓言选", "快乐王子", "汉赛尔与格莱特")) {
            rule.onNode(hasScrollAction()).performScrollToNode(hasText(title))
            rule.onNodeWithText(title).assertExists()
        }
    }
}
