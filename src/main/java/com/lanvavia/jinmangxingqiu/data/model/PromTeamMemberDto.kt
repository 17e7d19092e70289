package com.lanvavia.jinmangxingqiu.data.model

/** 团队成员列表项 */
data class PromTeamMemberDto(
    val userId: Long = 0,
    val nickname: String = "",
    val avatar: String? = null,
    val registerTime: String = "",
    val validDirectCount: Long = 0,
    val tributeGold: Long = 0,
)
