/*
 * Holds a single hearts count, which defaults to zero when not supplied.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class QuizRecoverVo(
    val hearts: Int = 0
)
