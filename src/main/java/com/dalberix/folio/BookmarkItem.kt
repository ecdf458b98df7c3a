/*
 * Renders one row of a lazy list of bookmarks. The list calls invoke with a row index, which picks
 * a Bookmark and shows its chapter title over its excerpt. Tapping anywhere across the full-width
 * row passes that bookmark to jump.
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

internal class BookmarkItem(
    private val items: List<Bookmark>,
    private val jump: (Bookmark) -> Unit,
    private val content: BookContent
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // Indexing items throws if index is out of range, so the list's item count must match
        // items.size.
        val bookmark = items[index]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { jump(bookmark) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // bookmark.chapter is used directly as a position in content.chapters, so it must be a
            // valid index there too or composition throws.
            Text(
                text = content.chapters[bookmark.chapter].title,
                color = MaterialTheme.colorScheme.primary
            )
            // The excerpt sits 8dp below the title, at 14sp.
            Text(
                text = bookmark.excerpt,
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 14.sp
            )
        }
    }
}
