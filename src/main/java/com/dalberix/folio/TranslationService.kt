/*
 * Sends translation and word-lookup requests on the IO dispatcher and keeps each accepted reply as
 * a file in the app cache. translate splits long text into chunks, runs each chunk back through
 * itself and joins the results with blank lines; a single chunk goes straight to post. post names
 * the cache file by a SHA-256 hash of namespace, base URL and payload, and returns a cache hit
 * without any network call. Otherwise it posts with the key, stores what toStored returns and
 * hands back the raw reply.
 */
package com.dalberix.folio

import android.content.Context

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

class TranslationService(context: Context) {
    private val directory = File(context.cacheDir, "translations").apply { mkdirs() }

    suspend fun translate(text: String, context: String, settings: TranslationSettings, key: String, useCache: Boolean = true): String =
        withContext(Dispatchers.IO) {
            require(text.isNotBlank() && text.length <= 100_000) { "每次最多翻译 10 万字符，请缩短选文。" }
            val chunks = TextTools.translationChunks(text)
            if (chunks.size > 1) return@withContext buildList {
                chunks.forEach {
                    currentCoroutineContext().ensureActive()
                    // When the caller passed the whole text as its own context, each chunk gets
                    // itself as context instead.
                    add(translate(it, if (context == text) it else context, settings, key, useCache))
                }
            }.joinToString("\n\n")
            val url = TranslationContract.endpoint(settings.baseURL)
            val payload = TranslationContract.body(text, context, settings.model, settings.target).toString()
            // Only the trimmed translation is cached, so post rebuilds a {"translation": ...}
            // object on a hit, and result parses a hit and a fresh reply the same way.
            post(url, "", settings.baseURL, payload, key, useCache) { body ->
                TranslationContract.result(JSONObject(body))
            }.let { TranslationContract.result(JSONObject(it)) }
        }

    suspend fun lookup(word: String, context: String, settings: TranslationSettings, key: String): WordEntry =
        withContext(Dispatchers.IO) {
            val url = TranslationContract.endpoint(settings.baseURL, "lookup")
            val payload = TranslationContract.lookupBody(word, context, settings.target).toString()
            // As in translate, the reply is checked before caching, so a bad one leaves no cache entry.
            try {
                val body = post(url, "lookup", settings.baseURL, payload, key, true) { it.also { WordEntry.from(JSONObject(it), word.lowercase(), settings.target) } }
                WordEntry.from(JSONObject(body), word.lowercase(), settings.target)
            } catch (_: JSONException) { error("词典结果不完整，请重试。") }
        }

    private suspend fun post(
        url: URL,
        namespace: String,
        base: String,
        payload: String,
        key: String,
        useCache: Boolean,
        toStored: (String) -> String,
    ): String {
        val name = MessageDigest.getInstance("SHA-256").digest((namespace + base + payload).toByteArray())
            .joinToString("") { "%02x".format(it) }
        val cache = File(directory, name)
        // With useCache false the cache is skipped on read, but the new reply still overwrites the
        // file below.
        if (useCache && cache.exists()) {
            val cached = cache.readText()
            return if (namespace.isEmpty()) JSONObject().put("translation", cached).toString() else cached
        }
        // Checked after the cache lookup, so cached results are served even with no key.
        require(key.isNotBlank()) { "先在「我的」中添加服务访问码，即可开始翻译。" }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15_000; readTimeout = 45_000
            instanceFollowRedirects = false; doOutput = true
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            connection.outputStream.use { it.write(payload.toByteArray()) }
            val status = connection.responseCode
            if (status !in 200..299) error(
                when (status) {
                    401, 403 -> "服务访问码无效，请在「我的」中重新填写。"
                    429 -> "翻译请求较多或额度不足，请稍后再试。"
                    else -> "翻译暂时不可用（$status），请稍后重试。"
                }
            )
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            currentCoroutineContext().ensureActive()
            // A temp file in the same folder is renamed over the cache file, so no partial file is
            // left at that name. If toStored throws on a bad reply, nothing is stored, and finally
            // removes the temp file.
            val tmp = File.createTempFile("translation-", ".tmp", directory)
            try { tmp.writeText(toStored(response)); check(tmp.renameTo(cache)) }
            finally { tmp.delete() }
            return response
        } finally { connection.disconnect() }
    }
}
