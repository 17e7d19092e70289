package com.lanvavia.jinmangxingqiu.data.model

/** 交卷 / 复活请求体：只带答题会话 id。 */
data class SubmitAnswerRequest(val sessionId: String?)
