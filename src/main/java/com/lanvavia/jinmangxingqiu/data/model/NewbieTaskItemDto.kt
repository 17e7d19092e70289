/*
 * Tracks one task's progress as done and total counts.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class NewbieTaskItemDto(
    val key: String = "",
    val title: String = "",
    val doneCount: Int = 0,
    val totalCount: Int = 0
) {
    /**
     * A zero total is never done: 0 of 0 gives false, while 3 of 2 gives true.
     */
    val done: Boolean get() = totalCount > 0 && doneCount >= totalCount
}
