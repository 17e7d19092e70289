package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.NewbieTaskItemDto

/** 新手任务入口状态 */
data class NewbieTaskUiState(
    val visible: Boolean = false,
    val allDone: Boolean = false,
    val tasks: List<NewbieTaskItemDto> = emptyList(),
)
