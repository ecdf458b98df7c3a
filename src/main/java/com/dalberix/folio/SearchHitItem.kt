/*
 * Draws one search-result row in a lazy list. invoke reads the hit at the given index and shows
 * its chapter title in the primary colour over its excerpt. A tap on the full-width row sends that
 * hit to jump.
 */
package com.dalberix.folio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SearchHitItem(
    private val items: List<ReaderSearchHit>,
    private val jump: (ReaderSearchHit) -> Unit,
    private val content: BookContent
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexing items throws if index is outside items, so the list's item count must equal
        // items.size.
        val hit = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { jump(hit) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // hit.chapter indexes content.chapters directly, so a chapter number outside that list
            // throws during composition.
            Text(
                text = content.chapters[hit.chapter].title,
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp
            )
            // Set at 15sp with 8dp above it, the excerpt reads larger than the 12sp title, so the
            // matched text stands out.
            Text(
                text = hit.excerpt,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 15.sp
            )
        }
    }
}
