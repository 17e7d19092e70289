/*
 * Turns the wallet endpoints of ApiService into suspend functions that return ApiResult values for
 * the balance, asset records, exchange info and manual gold exchange, each wrapped in apiCall with
 * its own message string.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.AssetRecordPageDto
import com.lanvavia.jinmangxingqiu.data.model.ExchangeInfoDto
import com.lanvavia.jinmangxingqiu.data.model.ManualExchangeRequest
import com.lanvavia.jinmangxingqiu.data.model.ManualExchangeResultDto
import com.lanvavia.jinmangxingqiu.data.model.WalletDto

class WalletRepository(private val api: ApiService) {
    suspend fun getWallet(): ApiResult<WalletDto> = apiCall("加载失败") { api.getWallet() }

    /**
     * page and size are sent as they are, while null startDate, endDate or scope filters go out as
     * empty strings.
     */
    suspend fun getRecords(
        page: Int, size: Int,
        startDate: String?, endDate: String?, scope: String?,
    ): ApiResult<AssetRecordPageDto> =
        apiCall("明细加载失败") { api.getAssetRecords(page, size, startDate.orEmpty(), endDate.orEmpty(), scope.orEmpty()) }

    suspend fun getExchangeInfo(): ApiResult<ExchangeInfoDto> =
        apiCall("加载失败") { api.getExchangeInfo() }

    /**
     * This code does not check goldAmount, so the server gets any value, including zero or
     * negative ones, together with the nullable requestId.
     */
    suspend fun manualExchange(goldAmount: Long, requestId: String?): ApiResult<ManualExchangeResultDto> =
        apiCall("兑换失败") { api.manualExchange(ManualExchangeRequest(goldAmount, requestId)) }
}
