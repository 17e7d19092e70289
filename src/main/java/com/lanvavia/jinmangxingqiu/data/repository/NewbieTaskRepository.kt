/*
 * Loads newbie-task progress and binds a phone number with its verification code. Each call goes
 * through apiCall with its own failure message and returns an ApiResult.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.BindPhoneRequest
import com.lanvavia.jinmangxingqiu.data.model.NewbieTaskDto

class NewbieTaskRepository(private val api: ApiService) {

    suspend fun getProgress(): ApiResult<NewbieTaskDto> =
        apiCall("新手任务加载失败") { api.getNewbieTask() }

    suspend fun bindPhone(phone: String, code: String): ApiResult<String> =
        apiCall("绑定失败，请检查验证码") {
            api.bindPhone(BindPhoneRequest(phone, code))
        }
}
