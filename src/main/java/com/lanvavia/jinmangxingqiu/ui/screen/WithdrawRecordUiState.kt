package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.WithdrawOrderDto

/** 提现记录页面展示状态。 */
data class WithdrawRecordUiState(
    val records: List<WithdrawOrderDto> = emptyList(),
    val loading: Boolean = false,
    val noMore: Boolean = false,
)
