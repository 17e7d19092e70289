package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * Private to this file, so only code here can build it.
 */
private data class RewardPacketUi(
    val amount: String,
    val secondLine: String,
    val state: RewardPacketState,
    val tierIndex: Int,
)
