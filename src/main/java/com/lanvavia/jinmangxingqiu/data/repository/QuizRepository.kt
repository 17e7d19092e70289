/*
 * Turns the quiz server endpoints into suspend functions that return ApiResult values. Each
 * function runs one ApiService call inside apiCall, labelled with a short message string. The
 * repository holds no state of its own, and session ids are passed into request bodies as given.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.CheckAnswerRequest
import com.lanvavia.jinmangxingqiu.data.model.CheckAnswerVo
import com.lanvavia.jinmangxingqiu.data.model.QuizRecoverVo
import com.lanvavia.jinmangxingqiu.data.model.QuizResultDto
import com.lanvavia.jinmangxingqiu.data.model.QuizStartDto
import com.lanvavia.jinmangxingqiu.data.model.RankingDto
import com.lanvavia.jinmangxingqiu.data.model.SubmitAnswerRequest
import com.lanvavia.jinmangxingqiu.data.model.ThemeDto

class QuizRepository(private val api: ApiService) {
    suspend fun getThemes(): ApiResult<List<ThemeDto>> = apiCall("加载失败") { api.getThemes() }
    /**
     * A null topicKey goes out as an empty string through orEmpty, so the API parameter is never
     * null; getRanking does the same for topicKey and period.
     */
    suspend fun getQuestions(topicKey: String?): ApiResult<QuizStartDto> =
        apiCall("加载失败") { api.getQuestions(topicKey.orEmpty()) }
    suspend fun getRanking(topicKey: String?, period: String?): ApiResult<RankingDto> =
        apiCall("加载失败") { api.getRanking(topicKey.orEmpty(), period.orEmpty()) }

    /**
     * submitQuiz and recoverHeart both put the session id in a SubmitAnswerRequest, so two
     * different endpoints get the same body shape.
     */
    suspend fun submitQuiz(sessionId: String?): ApiResult<QuizResultDto> =
        apiCall("提交失败") { api.submitQuiz(SubmitAnswerRequest(sessionId)) }

    /**
     * questionId is a non-null Long, but a null sessionId or answer goes into CheckAnswerRequest
     * unchanged.
     */
    suspend fun checkAnswer(sessionId: String?, questionId: Long, answer: String?): ApiResult<CheckAnswerVo> =
        apiCall("网络异常") { api.checkAnswer(CheckAnswerRequest(sessionId, questionId, answer)) }

    suspend fun recoverHeart(sessionId: String?): ApiResult<QuizRecoverVo> =
        apiCall("复活失败") { api.recoverHeart(SubmitAnswerRequest(sessionId)) }
}
