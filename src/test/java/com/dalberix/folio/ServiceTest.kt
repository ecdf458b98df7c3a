/*
 * UI tests that go through the reading service: looking up a tapped word, translating a
 * long-pressed paragraph, and saving and testing the access code. Tests that need the service call
 * withCode first, which stores the code that accessCode reads. lookUp holds the Compose clock
 * around each request and waits for a reply file in the cache's translations folder. translation
 * then waits for a node tagged translationResult whose text holds every expected part.
 */
package com.dalberix.folio

import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class ServiceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Waits for the shelf, then saves the current settings together with the access code.
     */
    private fun withCode() {
        rule.waitForText("全部")
        rule.runOnIdle { rule.store.saveSettings(rule.store.settings, accessCode()) }
    }

    /**
     * Reads the unmerged tree. The Text property is a list, so it is matched through its string
     * form, and every part must occur in that string.
     */
    private fun translation(vararg parts: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasTestTag("translationResult"), true).fetchSemanticsNodes()
            .any { node -> node.config.getOrNull(SemanticsProperties.Text).toString().let { text -> parts.all { it in text } } }
    }

    /**
     * Opens a lookup with frames held back and waits, off the UI, for the service's reply. Under the
     * test dispatcher the sheet's effect resumes on the IO thread that got the reply, and a frame
     * running at that moment now and then loses the sheet's update.
     */
    private fun lookUp(open: () -> Unit) {
        rule.mainClock.autoAdvance = false
        open()
        // One frame lets the tap's request start while the clock stays held.
        rule.mainClock.advanceTimeByFrame()
        val replies = File(app.cacheDir, "translations")
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 seconds until the folder holds a file, taking that as the reply
        // having arrived. A folder that does not exist yet counts as empty.
        while (replies.list().isNullOrEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        // After a further 300 ms pause, frames run on their own again, so the sheet can show the
        // reply.
        rule.mainClock.autoAdvance = true
    }

    /** Taps the first word of the first page ("Once") and waits for the service's reply. */
    private fun tapOnce() {
        val view = rule.firstPage()
        lookUp { tapLineStart(view) }
    }

    @Test fun tappedWordShowsTheServiceEntryAndIsSavedMarkedKnownAndSpoken() {
        withCode()
        rule.openBook("伊索寓言选")
        tapOnce()
        // The result for "Once" must contain 从前.
        translation("从前")

        rule.onNodeWithTag("saveClip").performScrollTo().performClick()
        // Saving stores a word clip whose text is Once.
        rule.waitUntil { rule.store.state.clips.any { it.text == "Once" && it.kind == "word" } }
        rule.onNodeWithText("已认识，不再在正文标注").performScrollTo().performClick()
        rule.waitUntil { rule.store.isKnown("Once") }

        // The engine has not reported ready, so the sheet says speech is unavailable ...
        val note = "英文语音尚未就绪，请检查系统文字转语音设置。"
        val speak = rule.onNodeWithContentDescription("美式发音", substring = true)
        speak.performScrollTo().performClick()
        rule.onNodeWithText(note).assertExists()
        // ... and once it has, the lemma is spoken and the note goes.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reports the engine ready, as its init listener would, on the UI thread.
        rule.runOnIdle { engine.onInitListener.onInit(TextToSpeech.SUCCESS) }
        speak.performScrollTo().performClick()
        rule.onNodeWithText(note).assertDoesNotExist()
        // The spoken text is compared in lower case.
        assertEquals("once", engine.lastSpokenText.lowercase())

        // Closing the sheet and going back leaves the reader, and the notebook then lists the
        // saved word.
        rule.onNodeWithContentDescription("关闭").performClick()
        rule.runOnIdle { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNode(hasText("摘录") and hasClickAction()).performClick()
        rule.waitForText("Once")
    }

    @Test fun longPressedParagraphIsTranslated() {
        withCode()
        rule.runOnIdle { rule.store.update(rule.store.state.copy(reader = rule.store.state.reader.copy(mode = "scroll"))) }
        rule.openBook("快乐王子")
        rule.waitForText("High above the city", substring = true)
        lookUp { rule.onAllNodesWithText("High above the city", substring = true)[0].performSemanticsAction(SemanticsActions.OnLongClick) }
        // Both parts must appear in the same result node.
        translation("【译·zh-Hans】High above 这 城市", "雕像")
    }

    @Test fun settingsSaveTheCodeEncryptedAndTestIt() {
        rule.waitForText("全部")
        rule.onNode(hasText("我的") and hasClickAction()).performClick()
        val field = rule.onNodeWithContentDescription("服务访问码")
        val test = rule.onNodeWithText("保存并测试连接")
        field.performTextInput("wrong-code")
        test.performScrollTo().performClick()
        // A wrong code ends in the invalid-code message rather than a connection.
        rule.waitForText("服务访问码无效，请在「我的」中重新填写。", timeout = 15_000)

        field.performTextClearance()
        field.performTextInput(accessCode())
        test.performScrollTo().performClick()
        // The correct code, typed into the cleared field, reaches 已连接.
        rule.waitForText("已连接", timeout = 15_000)

        // A restarted store reads the same code back from its vault.
        assertEquals(accessCode(), rule.restarted().vault.read())
        val code = accessCode().toByteArray()
        // Every file under the data directory is scanned for the code's raw bytes. A file shorter
        // than the code gives an empty range and passes.
        app.dataDir.walk().filter { it.isFile }.forEach { file ->
            val bytes = file.readBytes()
            assertFalse("${file.name} holds the code", (0..bytes.size - code.size).any { i -> code.indices.all { bytes[i + it] == code[it] } })
        }
    }
}
