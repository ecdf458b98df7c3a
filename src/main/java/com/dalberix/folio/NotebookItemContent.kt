/*
 * Draws one clip row of a lazy list by index; tapping the row stores that clip in the shared
 * detail state, and a thin divider follows.
 */
package com.dalberix.folio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One notebook row: tapping the clip opens it in the detail state, followed by a divider. */
class NotebookItemContent(
    private val items: List<Clip>,
    private val detailState: MutableState<Clip?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws.
        val clip = items[index]
        // Clickable comes before padding, so the 14dp padding is part of the tap area.
        Column(
            Modifier.fillMaxWidth().clickable { detailState.value = clip }.padding(vertical = 14.dp)
        ) { ClipRow(clip) }
        HorizontalDivider(thickness = 0.5.dp, color = rule)
    }
}
