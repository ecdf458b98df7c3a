/*
 * Builds the request URLs and JSON bodies for the translate and lookup calls, and pulls the
 * trimmed translation out of a reply.
 */
package com.dalberix.folio

import java.net.URI
import java.net.URL

import org.json.JSONObject

internal object TranslationContract {
    fun endpoint(base: String, path: String = "translate"): URL {
        // Only ServiceConfig.BASE_URL is accepted as base.
        require(base == ServiceConfig.BASE_URL) { "请使用语言学家官方阅读服务。" }
        return URI("$base/$path").toURL()
    }

    /**
     * Context is cut to 3,000 characters, and target is sent only when it is not zh-Hans.
     */
    fun body(text: String, context: String, model: String, target: String = "zh-Hans") = JSONObject()
        .put("text", text)
        .put("context", context.take(3_000))
        .put("model", model).apply { if (target != "zh-Hans") put("target", target) }

    fun lookupBody(word: String, context: String, target: String) = JSONObject()
        .put("word", word).put("context", context.take(1_500)).put("target", target)

    fun result(json: JSONObject): String = json.optString("translation").trim()
        .also { require(it.isNotEmpty() && it != "null") { "译文不完整，请重试。" } }
}
