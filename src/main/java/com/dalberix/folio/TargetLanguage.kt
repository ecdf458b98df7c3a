/*
 * Lists the selectable translation languages and maps a code to its display name.
 */
package com.dalberix.folio

/// Target languages, as pairs of language code and display name.
object TargetLanguage {
    /**
     * This is also the first entry of all.
     */
    const val FALLBACK = "zh-Hans"

    val all: List<Pair<String, String>> = listOf(
        "zh-Hans" to "简体中文",
        "zh-Hant" to "繁體中文",
        "ja" to "日本語",
        "ko" to "한국어",
        "es" to "Español",
        "fr" to "Français",
        "de" to "Deutsch",
        "pt" to "Português",
        "it" to "Italiano",
        "ru" to "Русский",
        "vi" to "Tiếng Việt",
        "th" to "ไทย",
        "id" to "Bahasa Indonesia",
        "tr" to "Türkçe",
        "ar" to "العربية",
        "hi" to "हिन्दी",
    )

    /**
     * Unknown codes come back unchanged, so name("xx") returns "xx".
     */
    fun name(code: String): String = all.firstOrNull { it.first == code }?.second ?: code
}
