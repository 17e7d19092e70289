/*
 * Describes one ad task: its gold reward, today's count against the daily limit, remaining
 * cooldown and a blocked flag.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AdTaskDto(
    val taskId: Long,
    val taskName: String,
    val subtitle: String? = null,
    val rewardGold: Long,
    val dailyLimit: Int,
    val todayCount: Int,
    val cooldownRemainingSeconds: Int = 0,
    val blocked: Boolean = false,
)
