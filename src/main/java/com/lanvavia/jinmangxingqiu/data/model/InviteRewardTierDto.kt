/*
 * One reward tier: index, people count, amount, and achieved and claimed flags, defaulting to zero
 * or false.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class InviteRewardTierDto(
    val index: Int = 0,
    val people: Int = 0,
    val amount: Double = 0.0,
    val achieved: Boolean = false,
    val claimed: Boolean = false
)
