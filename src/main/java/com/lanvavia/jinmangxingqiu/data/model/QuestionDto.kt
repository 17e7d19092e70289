/*
 * Holds one question with four option texts; imageUrl is optional and defaults to null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class QuestionDto(
    val questionId: Long,
    val questionText: String,
    val optionA: String,
    val optionB: String,
    val optionC: String,
    val optionD: String,
    val imageUrl: String? = null
)
