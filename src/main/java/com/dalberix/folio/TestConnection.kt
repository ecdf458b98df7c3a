/*
 * Saves the edited model and target language, then runs a short test translation and reports the
 * outcome through the given Compose states.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** 保存当前设置后试译一句短文本，验证接口、密钥与模型是否可用。 */
suspend fun testConnection(
    store: LibraryStore,
    testing: MutableState<Boolean>,
    status: MutableState<Pair<Boolean, String>?>,
    model: MutableState<String>,
    target: MutableState<String>,
    key: MutableState<String>,
) {
    // testing is always cleared in finally, and a null status means there is no result yet.
    testing.value = true
    status.value = null
    try {
        // The base URL is taken from the stored settings, not from the editable states.
        val draft = TranslationSettings(store.settings.baseURL, model.value, target.value)
        store.saveSettings(draft, key.value)
        store.translator.translate("A new page, a new beginning.", "", draft, key.value.trim(), false)
        status.value = true to "已连接"
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        status.value = false to (cause.localizedMessage ?: "连接失败，请重试。")
    } finally {
        testing.value = false
    }
}
