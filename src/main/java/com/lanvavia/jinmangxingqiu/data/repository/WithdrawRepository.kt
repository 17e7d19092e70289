/*
 * Wraps each withdrawal endpoint of ApiService in apiCall, each with its own failure message, so
 * callers get an ApiResult instead of a raw response: config, applying for an amount, reading or
 * opening the payout account, and paged records.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.WithdrawAccountDto
import com.lanvavia.jinmangxingqiu.data.model.WithdrawApplyRequest
import com.lanvavia.jinmangxingqiu.data.model.WithdrawConfigDto
import com.lanvavia.jinmangxingqiu.data.model.WithdrawOrderDto

class WithdrawRepository(private val api: ApiService) {
    suspend fun getConfig(): ApiResult<WithdrawConfigDto> = apiCall("提现信息加载失败") { api.getWithdrawConfig() }

    /**
     * The amount is sent as yuan in a Double, as given, inside WithdrawApplyRequest.
     */
    suspend fun apply(amountYuan: Double): ApiResult<WithdrawOrderDto> =
        apiCall("提现申请失败") { api.applyWithdraw(WithdrawApplyRequest(amountYuan)) }

    suspend fun getAccount(): ApiResult<WithdrawAccountDto> =
        apiCall("收款状态加载失败") { api.getWithdrawAccount() }

    suspend fun openAccount(): ApiResult<WithdrawAccountDto> =
        apiCall("开通微信收款失败") { api.openWithdrawAccount() }

    /**
     * page and size go to the endpoint unchanged.
     */
    suspend fun getRecords(page: Int, size: Int): ApiResult<List<WithdrawOrderDto>> =
        apiCall("提现记录加载失败") { api.getWithdrawRecords(page, size) }
}
