/*
 * Groups task items with visibility and completion flags, which default to false, with an empty
 * list.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class NewbieTaskDto(
    val visible: Boolean = false,
    val allDone: Boolean = false,
    val tasks: List<NewbieTaskItemDto> = emptyList()
)
