/*
 * Holds a user's invite code, team and referral counts, optional parent-user details and reward
 * settings, with each reward tier carried as an InviteRewardTierDto in rewardTiers.
 */
package com.lanvavia.jinmangxingqiu.data.model

/**
 * Every field has a default, so absent values become zero, empty or null, except tributeLevel,
 * which defaults to 1.
 */
data class InviteInfoDto(
    val inviteCode: String = "",
    val todayNew: Long = 0,
    val yesterdayNew: Long = 0,
    val teamSize: Long = 0,
    val isPartner: Int = 0,
    val parentUserId: Long? = null,
    val parentNickname: String? = null,
    val parentAvatar: String? = null,
    val parentPhone: String? = null,
    val validDirectCount: Long = 0,
    val validDirect30dCount: Long = 0,
    val direct30dCount: Long = 0,
    val rewardEnabled: Int = 0,
    val rewardTotal: Double = 0.0,
    val rewardTiers: List<InviteRewardTierDto> = emptyList(),
    val tributeRatio: Double = 0.0,
    val tributeLevel: Int = 1
)
