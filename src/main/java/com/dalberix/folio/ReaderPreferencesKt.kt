/*
 * Maps a theme name to reader background and text colours, falling back to paper and ink.
 */
package com.dalberix.folio

import androidx.compose.ui.graphics.Color

fun readerPaper(theme: String) = when (theme) { "sage" -> Color(0xFFE0E8DC); "night" -> Color(0xFF111111); "white" -> Color(0xFFFAFAF7); else -> paper }
fun readerInk(theme: String) = if (theme == "night") Color(0xFFB9B9B9) else ink
