package com.lanvavia.jinmangxingqiu.ui.screen

/** 提现说明弹窗状态。 */
data class WithdrawDialog(
    val title: String,
    val message: String,
    val confirmText: String? = null,
)
