/*
 * Holds the daily screen's state: ad tasks with load and claim flags, a toast message, and
 * invite-reward tier data.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto
import com.lanvavia.jinmangxingqiu.data.model.InviteRewardTierDto

/**
 * Every field has a default, so DailyUiState() gives an empty, not-loading state.
 */
data class DailyUiState(
    val tasks: List<AdTaskDto> = emptyList(),
    val isLoading: Boolean = false,
    val loadFailed: Boolean = false,
    val claimingTaskId: Long? = null,
    val toastMessage: String? = null,
    /** 非 null 表示奖励已到账的金币数 */
    val arrivedGold: Long? = null,
    // 邀请奖励子 Tab 数据
    val rewardEnabled: Boolean = false,
    val validDirectCount: Long = 0L,
    val rewardTiers: List<InviteRewardTierDto> = emptyList(),
    val rewardLoaded: Boolean = false,
    val claimingTierIndex: Int? = null,
)
