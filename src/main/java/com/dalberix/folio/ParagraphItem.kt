/*
 * Renders one chapter paragraph as a lazy-list item: selectable text at the store's current font
 * size, with a right-aligned translate button beneath it. The lookup and translate callbacks are
 * built for each paragraph. Both receive the same book, chapter state, index and lookup state, so
 * either can set the lookup result the screen shows.
 */
package com.dalberix.folio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

internal data class ParagraphItem(
    val items: List<String>,
    val store: LibraryStore,
    val dark: Boolean,
    val book: Book,
    val chapterState: MutableIntState,
    val lookup: MutableState<LookupUiState?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        val fontSize = store.state.fontSize
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            // Keyed on text, book, chapter state and index, so the callback is rebuilt only when
            // one of these changes.
            val onLookup = remember(p, book, chapterState, i) {
                ParagraphLookup(p, book, i, chapterState, lookup)
            }
            SelectableParagraph(
                text = p,
                fontSize = fontSize,
                dark = dark,
                modifier = Modifier.fillMaxWidth(),
                onLookup = onLookup,
            )
            val onTranslate = remember(p, book, chapterState, i) {
                ParagraphTranslate(p, book, i, chapterState, lookup)
            }
            // The tag carries the index, e.g. translateParagraph-3 for the fourth paragraph. Zero
            // padding keeps the button snug under the text.
            TextButton(
                onClick = onTranslate,
                modifier = Modifier.testTag("translateParagraph-$i"),
                contentPadding = PaddingValues(0.dp, 0.dp),
            ) {
                ParagraphButtonLabel(dark)
            }
        }
    }
}
