/*
 * Holds the reader's display settings, saves them with json() and rebuilds them with from(), which
 * clamps numbers and replaces unknown font or mode values with defaults. typeface() and
 * lineSpacingPx() turn settings into Android drawing values.
 */
package com.dalberix.folio

import android.graphics.Typeface
import org.json.JSONObject

data class ReaderPreferences(
    val font: String = "serif",
    val lineSpacing: Float = 8f,
    val paragraphSpacing: Float = 18f,
    val margin: Float = 26f,
    val mode: String = "slide",
    val bold: Boolean = false,
    val justified: Boolean = false,
    val tapToTurn: Boolean = true,
    val keepAwake: Boolean = false,
    val showProgress: Boolean = true,
    val glosses: Boolean = false
) {
    fun json(): JSONObject = JSONObject()
        .put("font", font)
        .put("lineSpacing", lineSpacing)
        .put("paragraphSpacing", paragraphSpacing)
        .put("margin", margin)
        .put("mode", mode)
        .put("bold", bold)
        .put("justified", justified)
        .put("tapToTurn", tapToTurn)
        .put("keepAwake", keepAwake)
        .put("showProgress", showProgress)
        .put("glosses", glosses)

    fun typeface(): Typeface {
        val family = when (font) { "sans" -> "sans-serif"; "mono" -> "monospace"; else -> "serif" }
        return Typeface.create(family, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    fun lineSpacingPx(density: Float) = lineSpacing * density
    // The same settings with glosses switched off.
    val layoutKey: ReaderPreferences get() = copy(glosses = false)

    companion object {
        fun from(j: JSONObject): ReaderPreferences {
            // Any font other than serif, sans or mono, including a missing one, becomes serif.
            val f = j.optString("font", "serif"); val font = if (f in listOf("serif", "sans", "mono")) f else "serif"
            // Out-of-range numbers are clamped, not rejected: a stored lineSpacing of 20 becomes
            // 16, and a margin of 10 becomes 16.
            val ls = j.optDouble("lineSpacing", 8.0).toFloat().coerceIn(0f, 16f)
            val ps = j.optDouble("paragraphSpacing", 18.0).toFloat().coerceIn(4f, 32f)
            val mg = j.optDouble("margin", 26.0).toFloat().coerceIn(16f, 44f)
            // Only the exact string scroll selects scroll mode; anything else, including a missing
            // key, gives slide.
            val mode = if (j.optString("mode") == "scroll") "scroll" else "slide"
            return ReaderPreferences(font, ls, ps, mg, mode, j.optBoolean("bold"),
                j.optBoolean("justified"), j.optBoolean("tapToTurn", true), j.optBoolean("keepAwake"),
                j.optBoolean("showProgress", true), j.optBoolean("glosses"))
        }
        // Gloss text is 45% of the body size but never below 9 density units: at density 2, textPx
        // 30 gives max(18, 13.5) = 18.
        fun glossTextPx(textPx: Float, density: Float): Float = maxOf(density * 9f, textPx * 0.45f)
    }
}
