package com.lanvavia.jinmangxingqiu.data.model

/** 答题校验请求体。 */
data class CheckAnswerRequest(
    val sessionId: String?,
    val questionId: Long,
    val answer: String?,
)
