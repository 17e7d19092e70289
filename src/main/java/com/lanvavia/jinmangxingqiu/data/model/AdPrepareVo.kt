/*
 * Reports whether an ad is allowed, with a reason, cooldown seconds and daily count against limit.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AdPrepareVo(
    val allowed: Boolean = false,
    val reason: String? = null,
    val cooldownRemainingSeconds: Int = 0,
    val todayCount: Int = 0,
    val dailyLimit: Int = 0,
)
