/*
 * Base URL, model and target language sent with each request, with defaults.
 */
package com.dalberix.folio

data class TranslationSettings(
    val baseURL: String = ServiceConfig.BASE_URL,
    val model: String = "qwen-mt-plus",
    val target: String = "zh-Hans",
)
