/*
 * Stores the update card's cancel-download label as one RowScope lambda, created once and reused.
 */
package com.dalberix.folio

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 更新卡片用到的无状态 lambda。 */
private object UpdateCardLambdas {
    val cancelDownloadLabel: @Composable RowScope.() -> Unit = { Text("取消下载") }
}
