package com.dalberix.folio

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.Properties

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
