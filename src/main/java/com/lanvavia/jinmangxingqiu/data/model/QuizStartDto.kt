package com.lanvavia.jinmangxingqiu.data.model

/** 开始答题：会话、题目、剩余卡数与生命值 */
data class QuizStartDto(
    val sessionId: String,
    val questions: List<QuestionDto>,
    val remainingCards: Int = 0,
    val hearts: Int = 3
)
