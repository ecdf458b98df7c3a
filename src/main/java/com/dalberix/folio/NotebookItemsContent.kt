/*
 * Renders one clip from a list as a rounded, translucent card inside a lazy list. The card shows
 * the clip's text with an overflow menu, its translation, an optional note, and a source button
 * with a mastered marker. The caller passes the whole list and an index, and the card reads the
 * clip at that index. Menu actions go to NotebookScreenMenuContent, which gets the store, the
 * clip, the menu's open flag and the caller's note-editing states.
 */
package com.dalberix.folio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyItemScope.NotebookItemsContent(
    items: List<Clip>,
    kindState: MutableState<String>,
    store: LibraryStore,
    noteClipState: MutableState<Clip?>,
    noteState: MutableState<String>,
    source: (Clip) -> Unit,
    index: Int,
) {
    // The index must be within the bounds of items, or this throws IndexOutOfBoundsException.
    val clip = items[index]
    // Each card remembers its own menu flag across recompositions, and the menu starts closed.
    val menuOpenState = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().background(Color.White.copy(alpha = .65f), RoundedCornerShape(14.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                clip.text,
                Modifier.weight(1f),
                fontSize = if (kindState.value == "word") 25.sp else 18.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = 27.sp
            )
            // The Box anchors the dropdown to the icon button.
            Box {
                IconButton(onClick = { menuOpenState.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = null, tint = muted)
                }
                DropdownMenu(expanded = menuOpenState.value, onDismissRequest = { menuOpenState.value = false }) {
                    // The open flag is passed with the note states, so the menu content can change
                    // them.
                    NotebookScreenMenuContent(store, clip, menuOpenState, noteClipState, noteState)
                }
            }
        }
        Text(clip.translation, color = muted, fontSize = 14.sp, lineHeight = 23.sp)
        // An empty note is skipped entirely, so spacedBy adds no extra gap for it.
        if (clip.note.length > 0) Text(clip.note, color = olive, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the source button the row's free width and pushes the mastered label
            // to the end.
            TextButton(onClick = { source(clip) }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(0.dp)) {
                NotebookClipButtonLabel(clip)
            }
            if (clip.mastered) Text("已掌握", color = olive, fontSize = 10.sp)
        }
    }
}
