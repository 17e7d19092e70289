/*
 * Holds a list of team members with three Long totals; every field defaults to empty or zero.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class PromTeamPageDto(
    val members: List<PromTeamMemberDto> = emptyList(),
    val total: Long = 0,
    val totalValidDirect: Long = 0,
    val totalTributeGold: Long = 0
)
