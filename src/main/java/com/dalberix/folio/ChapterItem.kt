/*
 * Renders one table-of-contents row per chapter in a lazy list. Tapping a row jumps to a position
 * built from that chapter's index. The row whose index matches the current reading position gets a
 * bold title and a line showing the current paragraph.
 */
package com.dalberix.folio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ChapterItem(
    private val items: List<Chapter>,
    private val jump: (Position) -> Unit,
    private val position: Position,
) {
    @Composable
    fun LazyItemScope.Item(i: Int) {
        // Throws if i is outside items, so callers must pass indexes below items.size.
        val chapter = items[i]
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { jump(Position(i)) }
                .padding(horizontal = 20.dp, vertical = 14.dp),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = chapter.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (i == position.chapter) FontWeight.SemiBold
                    else FontWeight.Normal,
                )
                // The displayed number is one-based: index 0 shows 1.
                Text(
                    (i + 1).toString(),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
                    fontSize = 13.sp,
                )
            }
            // This uses the same test as the bold title, so the progress line appears only on the
            // bold row.
            if (i == position.chapter) {
                Text(
                    text = "读到这里 · 第 ${position.paragraph + 1} 段",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        // A divider follows every row, including the last.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 20.dp),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f),
        )
    }
}
