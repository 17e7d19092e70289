package com.lanvavia.jinmangxingqiu.data.model

/** 答题结果 */
data class QuizResultDto(
    val correctCount: Int,
    val totalCount: Int,
    val score: Int,
    val remainingHearts: Int = 0,
    val heartBonus: Int = 0
)
