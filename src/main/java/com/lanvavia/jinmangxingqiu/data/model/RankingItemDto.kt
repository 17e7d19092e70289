/*
 * Holds one ranking row with rank, user, score and correct count; no field has a default.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class RankingItemDto(
    val rank: Int,
    val userId: Long,
    val nickname: String,
    val avatar: String,
    val score: Int,
    val correctCount: Int
)
