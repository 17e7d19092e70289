/*
 * One apprentice's tribute figures; every field defaults, so a no-argument instance is zeroed.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class TributeApprenticeDto(
    val apprenticeUserId: Long = 0L,
    val nickname: String = "",
    val tributeGold: Long = 0L,
    val lockedCash: Double = 0.0,
    val withdrawCount: Long = 0L,
    val withdrawAmount: Double = 0.0
)
