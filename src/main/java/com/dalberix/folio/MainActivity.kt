/*
 * Hosts the whole app in one activity. The LibraryStore view model outlives configuration changes,
 * and the root composable switches between the reader and a three-tab shell. The chosen tab and
 * the open book id are saved across recreation; a book opens when its id is set and closes when
 * the id is cleared. The activity checks for updates in onStart and saves pending state in onStop,
 * and store errors show as a dialog over any screen.
 */
package com.dalberix.folio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoStories
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    /**
     * viewModels() ties the store to the activity, so its loaded state survives rotation.
     */
    private val library: LibraryStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Light status bar style with transparent scrims.
        enableEdgeToEdge(SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT))
        setContent { FolioTheme { FolioApp(library) } }
    }

    /**
     * The update check runs each time the activity becomes visible.
     */
    override fun onStart() { super.onStart(); library.updates.check() }
    /**
     * flush is called before super.onStop, so a save starts as soon as the app leaves the screen
     * instead of waiting out the 200 ms debounce.
     */
    override fun onStop() { library.flush(); super.onStop() }
}

@Composable
fun FolioApp(store: LibraryStore) {
    var tabIndex by rememberSaveable { mutableIntStateOf(0) }
    var bookId by rememberSaveable { mutableStateOf<String?>(null) }
    // The book is looked up in the current list. Before loading finishes, or after the book has
    // been removed, a saved id matches nothing and the tabs show instead.
    val activeBook = store.books.firstOrNull { it.id == bookId }

    if (activeBook != null) {
        ReaderScreen(store, activeBook, { bookId = null })
    } else {
        Scaffold(
            bottomBar = {
                Column {
                    HorizontalDivider(thickness = 0.5.dp, color = rule)
                    NavigationBar(containerColor = paper, tonalElevation = 0.dp) {
                        listOf("书架" to Icons.Outlined.AutoStories, "摘录" to Icons.Outlined.BookmarkBorder, "我的" to Icons.Outlined.PersonOutline).forEachIndexed { index, (title, icon) ->
                            NavigationBarItem(
                                selected = tabIndex == index,
                                onClick = { tabIndex = index },
                                icon = { BadgedBox(badge = { if (index == 2 && store.updates.release != null) Badge(containerColor = accent) }) { Icon(icon, title) } },
                                label = { Text(title, fontSize = 11.sp) },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = accent,
                                    selectedTextColor = accent,
                                    indicatorColor = Color.Transparent,
                                    unselectedIconColor = muted,
                                    unselectedTextColor = muted,
                                ),
                            )
                        }
                    }
                }
            },
            containerColor = paper,
        ) { padding ->
            Box(Modifier.padding(padding)) {
                when (tabIndex) {
                    0 -> ShelfScreen(store, { book: Book -> bookId = book.id })
                    // Opening a clip first stores its chapter and paragraph as the book's
                    // position, which sets the offset to 0 and clears completed. The reader
                    // therefore opens at the clip's chapter and paragraph.
                    1 -> NotebookScreen(store, { clip: Clip -> store.position(clip.bookID, clip.chapter, clip.paragraph); bookId = clip.bookID })
                    else -> SettingsScreen(store)
                }
            }
        }
    }
    // Both dismissing and confirming clear error, which hides the dialog.
    store.error?.let { message ->
        AlertDialog(
            onDismissRequest = { store.error = null },
            confirmButton = { TextButton(onClick = { store.error = null }) { Text("好") } },
            title = { Text("提示") },
            text = { Text(message) },
        )
    }
}
