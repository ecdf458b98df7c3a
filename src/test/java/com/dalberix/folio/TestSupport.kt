package com.dalberix.folio

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.util.Properties
import org.robolectric.Shadows.shadowOf

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The access code the reading service's stand-in accepts, from its own settings. */
fun accessCode(): String = Properties().apply {
    File(System.getProperty("stubs.dir"), "reading-service.properties").inputStream().use(::load)
}.getProperty("accessCode")

val AppRule.store: LibraryStore get() = ViewModelProvider(activity)[LibraryStore::class.java]

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Opens a book from the shelf by its shown title. */
fun AppRule.openBook(title: String) {
    waitForText("全部")
    onNode(hasScrollAction()).performScrollToNode(hasText(title))
    onAllNodesWithText(title)[0].performClick()
    waitUntil(10_000) { store.state.positions.containsKey(store.books.first { it.displayTitle == title }.id) }
}

/** A second store reads what the first saved, as the app does after a restart. */
fun AppRule.restarted(): LibraryStore {
    runOnIdle { store.flush() }
    Thread.sleep(500)
    waitForIdle()
    val next = LibraryStore(app)
    waitUntil(10_000) { waitForIdle(); next.ready }
    return next
}

/** Sets the slider that [label] describes to [value], as a screen reader does. */
fun ComposeTestRule.slide(label: String, value: Float) =
    onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

/** The fables' first page in the reader ("Once upon a time…"), once laid out. */
fun AppRule.firstPage(): ReaderInteractionTextView {
    var found: ReaderInteractionTextView? = null
    waitUntil(10_000) { found = firstPage(activity.window.decorView); found?.layout != null }
    return found!!
}

private fun firstPage(view: View): ReaderInteractionTextView? = when (view) {
    is ReaderInteractionTextView -> view.takeIf { it.text.startsWith("Once upon a time") }
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { firstPage(view.getChildAt(it)) }
    else -> null
}

/**
 * Taps the start of the page's first line `taps` times, 100 ms apart, as a finger does. Legacy
 * graphics lays each paragraph out on one line and maps every x to offset 0, so only the line's
 * start lands on a known word, the page's first: "Once".
 */
fun tapLineStart(view: ReaderInteractionTextView, taps: Int = 1) {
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
