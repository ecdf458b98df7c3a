package com.dalberix.folio

import android.content.Intent
import androidx.compose.ui.layout.LayoutInfo
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class UpdateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val host = File(System.getProperty("updates.dir"))
    private val apk = File(host, "folio-0.9.0.apk")
    private val tab = hasText("我的") and hasClickAction()

    // Badge has no semantics: the third tab's BadgedBox slot "badge" holds a node only while one shows.
    @Suppress("UNCHECKED_CAST")
    private fun badged(): Boolean {
        fun LayoutInfo.kids() = javaClass.getMethod("getChildren\$ui_release").invoke(this) as List<LayoutInfo>
        fun LayoutInfo.all(): List<LayoutInfo> = listOf(this) + kids().flatMap { it.all() }
        return rule.onNode(tab).fetchSemanticsNode().layoutInfo.all()
            .first { n -> n.getModifierInfo().any { "layoutId=badge" in it.modifier.toString() } }.kids().isNotEmpty()
    }

    // The check on start offers the stand-in's release; the settings tab then acts on it.
    private fun offeredThenTap(label: String) {
        rule.waitUntil(15_000) { rule.store.updates.release != null }
        rule.onNode(tab).performClick()
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    @Test fun newerReleaseIsBadgedDownloadedAndInstalled() {
        rule.waitUntil(15_000) { rule.store.updates.release != null }
        assertTrue(badged())
        offeredThenTap("下载 0.9.0")
        rule.waitForText("安装更新", timeout = 15_000)
        rule.onNodeWithText("安装更新").performScrollTo().performClick()
        // Started from the application context, recorded with every started intent.
        val intent = rule.runOnIdle { shadowOf(rule.activity).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.dalberix.folio.updates", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun aTamperedOrShortFileIsRejected() {
        val original = apk.readBytes()
        try {
            rule.waitUntil(15_000) { rule.store.updates.release != null }
            // Served after the manifest, so size and sha256 no longer match the file.
            apk.writeBytes(ByteArray(original.size) { (original[it] + 1).toByte() })
            offeredThenTap("下载 0.9.0")
            rule.waitForText("安装包校验失败，请重新下载。", timeout = 15_000)
            apk.writeBytes(original.copyOf(original.size / 2))
            rule.onNodeWithText("下载 0.9.0").performScrollTo().performClick()
            rule.waitForText("下载文件不完整，请重新下载。", timeout = 15_000)
            rule.onNodeWithText("安装更新").assertDoesNotExist()
        } finally { apk.writeBytes(original) }
    }

    @Test fun anEqualVersionCodeOffersNothing() {
        val manifest = File(host, "release.json")
        val original = manifest.readText()
        try {
            rule.waitUntil(15_000) { rule.store.updates.release != null }
            manifest.writeText(original.replace(Regex("\"versionCode\"\\s*:\\s*\\d+"), "\"versionCode\": ${BuildConfig.VERSION_CODE}"))
            offeredThenTap("检查更新")
            rule.waitForText("已是最新版本", timeout = 15_000)
            assertNull(rule.store.updates.release)
            assertFalse(badged())
        } finally { manifest.writeText(original) }
    }
}
