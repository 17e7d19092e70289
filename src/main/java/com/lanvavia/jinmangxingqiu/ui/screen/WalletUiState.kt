package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.TributeApprenticeDto

/** 我的钱包页面展示状态。 */
data class WalletUiState(
    val goldNum: Long = 0L,
    val balance: Double = 0.0,
    val lockedBalance: Double = 0.0,
    val totalWithdraw: Double = 0.0,
    val totalGoldIncome: Long = 0L,
    /** 进贡累计锁仓金额。 */
    val tributeLockedTotal: Double = 0.0,
    val tributeApprentices: List<TributeApprenticeDto> = emptyList(),
)
