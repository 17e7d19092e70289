/*
 * Exposes the invite and promotion endpoints of ApiService as suspend calls that return ApiResult.
 * Four methods pass apiCall a failure message and the request. bind instead checks the response
 * itself, so its rule for success is set in this class.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.BindInviteRequest
import com.lanvavia.jinmangxingqiu.data.model.InviteInfoDto
import com.lanvavia.jinmangxingqiu.data.model.InviteRewardClaimRequest
import com.lanvavia.jinmangxingqiu.data.model.InviteRewardClaimVo
import com.lanvavia.jinmangxingqiu.data.model.PromTeamPageDto
import com.lanvavia.jinmangxingqiu.data.model.TributeDetailDto

/**
 * 推广/邀请仓库
 */
class InviteRepository(private val api: ApiService) {

    suspend fun getInviteInfo(): ApiResult<InviteInfoDto> =
        apiCall("推广数据加载失败") { api.getInviteInfo() }

    suspend fun claimReward(tierIndex: Int): ApiResult<InviteRewardClaimVo> =
        apiCall("领取失败") {
            api.claimInviteReward(InviteRewardClaimRequest(tierIndex))
        }

    suspend fun getTributeDetail(): ApiResult<TributeDetailDto> =
        apiCall("进贡明细加载失败") { api.getTributeDetail() }

    /**
     * A null keyword, from or to is sent as an empty string rather than null.
     */
    suspend fun getTeamMembers(
        page: Int,
        size: Int,
        keyword: String?,
        from: String?,
        to: String?
    ): ApiResult<PromTeamPageDto> =
        apiCall("团队明细加载失败") { api.getTeamMembers(page, size, keyword.orEmpty(), from.orEmpty(), to.orEmpty()) }

    /**
     * Success needs both a successful HTTP status and a body code of 200. An HTTP success whose
     * body carries code 500 becomes an Error with the server's msg and code 500. A missing body
     * falls back to the fixed message with a null code. Any thrown Exception becomes a network
     * Error with no code.
     */
    suspend fun bind(inviteCode: String): ApiResult<Unit> = try {
        val response = api.bindInvite(BindInviteRequest(inviteCode))
        val body = response.body()
        if (response.isSuccessful && body?.code == 200) {
            ApiResult.Success(Unit)
        } else {
            ApiResult.Error(body?.msg ?: "邀请码绑定失败", body?.code)
        }
    } catch (_: Exception) {
        ApiResult.Error("网络异常，请稍后重试")
    }
}
