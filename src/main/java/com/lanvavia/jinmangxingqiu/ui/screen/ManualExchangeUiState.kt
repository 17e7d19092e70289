package com.lanvavia.jinmangxingqiu.ui.screen

/** 手动兑换（金币换现金）页状态。 */
data class ManualExchangeUiState(
    /** 当前金币余额 */
    val goldNum: Long = 0,
    val rate: Double = 0.0,
    val feeRate: Double = 0.0,
    val minGold: Long = 0,
    /** 用户输入的兑换金币（字符串） */
    val input: String = "",
    val submitting: Boolean = false,
    val message: String? = null,
)
