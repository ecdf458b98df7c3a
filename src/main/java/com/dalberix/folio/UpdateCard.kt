/*
 * Draws the update panel from an AppUpdater's state: status text, release notes, download
 * progress, and the ready, checking and downloading flags. When a release exists, it shows either
 * a progress bar with a cancel link or one button that installs when ready and downloads
 * otherwise. A check link always sits at the bottom.
 */
package com.dalberix.folio

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 查 / 下 / 装 更新：按当前状态给出对应动作。 */
@Composable
fun UpdateCard(updates: AppUpdater) {
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("当前版本 0.8.1，启动时自动检查", color = muted, fontSize = 13.sp)
        // An empty status hides the line completely instead of leaving a blank row.
        if (updates.status.isNotEmpty()) {
            Text(updates.status, color = ink, fontSize = 14.sp)
        }
        // A null release skips the notes, the progress bar and the download/install button
        // together.
        updates.release?.let { r ->
            Text(r.notes, color = muted, fontSize = 13.sp, lineHeight = 20.sp)
            if (updates.downloading) {
                // Progress is passed as a lambda, so the bar reads updates.progress each time it
                // draws.
                LinearProgressIndicator(
                    progress = { updates.progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = accent,
                    trackColor = rule,
                )
                Text(
                    "取消下载",
                    modifier = Modifier.clickable { updates.cancel() }.padding(vertical = 8.dp),
                    color = accent, fontSize = 15.sp,
                )
            } else {
                // One button switches label and action on ready. For example, with ready false it
                // shows the release version and calls download().
                InkButton(
                    if (updates.ready) "安装更新" else "下载 ${r.version}",
                    Modifier.fillMaxWidth(),
                    action = { if (updates.ready) updates.install() else updates.download() },
                )
            }
        }
        // While checking or downloading, the click is disabled and the text turns faint, so no new
        // check can start mid-download.
        Text(
            when {
                updates.checking -> "正在检查…"
                else -> "检查更新"
            },
            modifier = Modifier
                .clickable(enabled = !updates.checking && !updates.downloading) { updates.check(true) }
                .padding(vertical = 8.dp),
            color = if (updates.checking || updates.downloading) faint else accent,
            fontSize = 15.sp,
        )
    }
}
