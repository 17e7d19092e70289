/*
 * Holds everything the promotion screen shows as one immutable value: invite and team counts, the
 * parent user, reward tiers and totals, and a paged team member list with its filter fields.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.InviteRewardTierDto
import com.lanvavia.jinmangxingqiu.data.model.PromTeamMemberDto

/**
 * Every property has a default, so the no-argument constructor gives zeros, empty strings, empty
 * lists and false, except tributeLevel, which starts at 1, and parentUserId, which starts at null.
 */
data class PromotionUiState(
    val inviteCode: String = "",
    val todayNew: Long = 0L,
    val yesterdayNew: Long = 0L,
    val teamSize: Long = 0L,
    val tributeLevel: Int = 1,

    val parentUserId: Long? = null,
    val parentNickname: String = "",
    val parentAvatar: String = "",
    val parentPhone: String = "",

    val validDirectCount: Long = 0L,
    val validDirect30dCount: Long = 0L,
    val direct30dCount: Long = 0L,
    val rewardEnabled: Boolean = false,
    val rewardTiers: List<InviteRewardTierDto> = emptyList(),
    val rewardTotal: Double = 0.0,
    val tributeRatio: Double = 0.0,

    val teamMembers: List<PromTeamMemberDto> = emptyList(),
    val teamTotal: Long = 0L,
    val teamHasMore: Boolean = false,
    val teamLoadingMore: Boolean = false,
    val teamLoaded: Boolean = false,

    val teamKeyword: String = "",
    val teamFrom: String = "",
    val teamTo: String = "",
    val teamTotalValidDirect: Long = 0L,
    val teamTotalTributeGold: Long = 0L
)
