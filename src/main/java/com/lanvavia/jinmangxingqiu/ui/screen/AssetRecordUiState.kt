/*
 * Immutable screen state that AssetRecordViewModel replaces through copy. Its defaults describe an
 * empty, idle list with no date selected.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.AssetRecordDto

data class AssetRecordUiState(
    val records: List<AssetRecordDto> = emptyList(),
    val loading: Boolean = false,
    val noMore: Boolean = false,
    /** 选中的日期；null 表示未选择 */
    val selectedDate: String? = null,
    /** 金币收入汇总 */
    val goldIncomeSummary: Long = 0L,
)
