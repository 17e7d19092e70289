package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * 邀请返赠红包的展示数据；amount 为已格式化的金额文案。
 */
internal data class RewardPacketUi(
    val amount: String,
    val secondLine: String,
    val state: RewardPacketState,
    val tierIndex: Int,
)
