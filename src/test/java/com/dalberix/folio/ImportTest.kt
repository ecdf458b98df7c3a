package com.dalberix.folio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ImportTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // Picks the file in the document picker that the shelf's + opens.
    private fun pick(name: String, text: String) {
        val file = File(app.cacheDir, name).apply { writeText(text) }
        rule.waitForText("全部")
        rule.onNodeWithContentDescription("导入 TXT").performClick()
        val request = rule.runOnIdle { shadowOf(rule.activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        rule.runOnIdle { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
    }

    private fun View.shows(text: String): Boolean =
        this is TextView && text in this.text || this is ViewGroup && (0 until childCount).any { getChildAt(it).shows(text) }

    private fun imported(title: String) = rule.store.books.firstOrNull { it.title == title }

    @Test fun anImportedTxtOpensAndOutlivesARestart() {
        pick("Night Walk.txt", "The lamps were lit along the river.\n\nShe walked home slowly.")
        rule.waitUntil(10_000) { imported("Night Walk") != null }
        rule.openBook("Night Walk")
        // The reader draws its pages in text views, which only show what content() read from the import.
        rule.waitUntil(10_000) { rule.activity.window.decorView.shows("The lamps were lit along the river.") }
        // A second store lists the library folder as the app does on start. TestSupport's restarted()
        // never idles the main looper, where that store finishes loading.
        val next = LibraryStore(app)
        rule.waitUntil(10_000) { rule.waitForIdle(); next.ready }
        assertTrue(next.books.any { it.title == "Night Walk" })
    }

    @Test fun anEmptyFileShowsTheImportError() {
        pick("empty.txt", " \n\n ")
        rule.waitForText("这份文件没有可阅读的文字。")
        rule.onNodeWithText("提示").assertExists()
        rule.onNodeWithText("好").performClick()
        rule.onNodeWithText("这份文件没有可阅读的文字。").assertDoesNotExist()
    }

    @Test fun deletingAnImportedBookDropsItsPositionAndBookmarks() {
        pick("Night Walk.txt", "The lamps were lit along the river.")
        rule.waitUntil(10_000) { imported("Night Walk") != null }
        val id = imported("Night Walk")!!.id
        rule.runOnIdle {
            val s = rule.store.state
            rule.store.update(s.copy(positions = s.positions + (id to Position()),
                bookmarks = s.bookmarks + Bookmark(bookID = id, chapter = 0, paragraph = 0, offset = 0, excerpt = "The lamps")))
        }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Night Walk"))
        rule.onNodeWithText("Night Walk").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(10_000) { imported("Night Walk") == null }
        assertFalse(id in rule.store.state.positions)
        assertTrue(rule.store.state.bookmarks.none { it.bookID == id })
        // A bundled book can't be deleted, so a long press on it opens no delete dialog.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("快乐王子"))
        rule.onNodeWithText("快乐王子").performTouchInput { longClick() }
        rule.onNodeWithText("删除").assertDoesNotExist()
    }
}
