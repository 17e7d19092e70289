/*
 * Holds one answer check's result: correctness, score, and hearts, which default to three.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class CheckAnswerVo(
    val correct: Boolean,
    val questionScore: Int,
    val hearts: Int = 3,
)
