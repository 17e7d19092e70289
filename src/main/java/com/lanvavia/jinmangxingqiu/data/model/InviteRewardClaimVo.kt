/*
 * Pairs a tierIndex with a Double amount; both default to zero.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class InviteRewardClaimVo(
    val tierIndex: Int = 0,
    val amount: Double = 0.0
)
