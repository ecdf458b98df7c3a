/*
 * Suspends while the calling coroutine lives and hides the chrome each time the list's
 * scroll-in-progress flag turns true.
 */
package com.dalberix.folio

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

private suspend fun watchScrollChrome(
    list: LazyListState,
    chrome: MutableState<Boolean>,
) {
    snapshotFlow { list.isScrollInProgress }.collect(ChromeCollector(chrome))
}
