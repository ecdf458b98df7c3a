/*
 * Renders one shelf row inside a lazy list: invoke, run with LazyItemScope as receiver and a row
 * index, lays out that row's books side by side in equal-width cells. Each cell opens its book on
 * click, and a long press can write the book into the shared removing state.
 */
package com.dalberix.folio

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * items holds the shelf already split into rows, so the index passed to invoke must be valid for
 * it.
 */
private class ShelfItemsContent(
    private val items: List<List<Book>>,
    private val store: LibraryStore,
    private val open: (Book) -> Unit,
    private val removing: MutableState<Book?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val row = items[i]
        Row(
            modifier = Modifier.padding(top = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A click always calls open, but a long press stores the book in removing only when
            // its source is empty.
            row.forEach { book ->
                ShelfItem(
                    store,
                    book,
                    Modifier
                        .weight(1f)
                        .combinedClickable(
                            onClick = { open(book) },
                            onLongClick = { if (book.source.isEmpty()) removing.value = book },
                        ),
                )
            }
            // Pads the row with equal-weight spacers up to three cells, so a single book still
            // takes a third of the width; full rows add none.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
