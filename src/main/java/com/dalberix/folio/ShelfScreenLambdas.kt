/*
 * Keeps the bookshelf screen's fixed composable content as lambda values in a private object, so
 * each one is built once when the object initializes and the same instance is passed on every use.
 * The lambdas with a LazyItemScope receiver fit lazy-list item slots, and the plain ones fit icon
 * and placeholder slots.
 */
package com.dalberix.folio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 书架页用到的无状态 lambda。 */
private object ShelfScreenLambdas {
    /**
     * The content description gives accessibility services a label to read out, unlike the search
     * icon below.
     */
    val importIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Add, contentDescription = "导入 TXT") }

    val welcomeItem: @Composable LazyItemScope.() -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = "好故事，\n值得多读一页。",
                fontSize = 32.sp,
                fontFamily = FontFamily.Serif,
                lineHeight = 44.sp,
            )
            Text("让阅读成为习惯，让英语自然发生。", color = muted, fontSize = 13.sp)
        }
    }

    val searchPlaceholder: @Composable () -> Unit = { Text("搜索书名、作者或主题", fontSize = 14.sp) }

    /**
     * A null description marks the icon as decorative, so accessibility services skip it.
     */
    val searchIcon: @Composable () -> Unit = { Icon(Icons.Outlined.Search, contentDescription = null) }

    val loadingItem: @Composable LazyItemScope.() -> Unit = { CircularProgressIndicator() }

    val emptyItem: @Composable LazyItemScope.() -> Unit = {
        EmptyNote("还没有找到这本书", "换个关键词，或导入自己的英文 TXT。")
    }

    /**
     * fillMaxWidth lets TextAlign.Center center the text across the full list width, not just
     * within the text's own width.
     */
    val footerItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "为故事而来，为自己多留一页。",
            color = muted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        )
    }
}
