package com.lanvavia.jinmangxingqiu.data.model

/** 排行榜 */
data class RankingDto(
    val list: List<RankingItemDto>,
    val me: RankingItemDto? = null,
    val remainingCards: Int = 0,
    val champion: RankingItemDto? = null
)
