/*
 * Hides the reader chrome when a scroll starts: true emissions clear the flag, and false emissions
 * leave it unchanged.
 */
package com.dalberix.folio

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class ChromeCollector(
    private val chrome: MutableState<Boolean>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) chrome.value = false
    }
}
