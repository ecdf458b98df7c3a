/*
 * Filters shelf books by reading progress.
 */
package com.dalberix.folio

/** 书架的阅读状态筛选：全部 / 在读 / 读完。 */
enum class ShelfFilter(val title: String) {
    All("全部"), Reading("在读"), Finished("读完");

    fun includes(progress: Position?): Boolean = when (this) {
        All -> true
        // A book with no Position counts as unstarted, so only All includes it.
        Reading -> progress != null && !progress.completed
        Finished -> progress?.completed == true
    }
}
