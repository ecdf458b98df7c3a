package com.dalberix.folio

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

// Every fifteen seconds, credits fifteen seconds of reading time
// if the reader is active at that moment.
internal suspend fun readingTimer(store: LibraryStore, active: State<Boolean>) {
    // Loops until the calling coroutine is cancelled; delay is where cancellation lands.
    while (true) {
        delay(15_000)
        if (active.value) store.addSeconds(15)
    }
}
