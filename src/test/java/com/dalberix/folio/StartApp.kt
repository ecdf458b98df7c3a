package com.dalberix.folio

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * Starts the app as its users' host runs it (README's start command, `mvn -Pstart`), not a test:
 * launches MainActivity, prints what the first screen shows and saves a screenshot. The screenshot
 * needs native graphics, which the start profile turns on (-Drobolectric.graphicsMode) only where
 * Robolectric ships the native runtime; elsewhere the texts alone are printed.
 */
@RunWith(AndroidJUnit4::class)
// A phone-sized screen rather than Robolectric's small default, so the whole shelf shows.
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        rule.waitUntil(30_000) { rule.store.ready }
        rule.waitForText("全部")
        rule.waitForIdle()
        println("First screen:")
        rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            }
            .forEach { println("  $it") }
        val native = ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE
        val shot = if (native) screenshot(File("target/start-screen.png")) else null
        println(shot?.let { "Screenshot: ${it.absolutePath}" } ?: "No screenshot on this machine (no native graphics).")
    }

    // PixelCopy answers on the main looper, which runs only while idled here (onRoot().captureToImage() hangs).
    private fun screenshot(file: File): File? {
        val window = rule.activity.window
        val view = window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        runCatching { rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); result != null } }
        if (result != PixelCopy.SUCCESS) return null
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
