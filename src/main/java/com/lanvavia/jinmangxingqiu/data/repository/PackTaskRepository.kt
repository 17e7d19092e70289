/*
 * Sends the pack-task requests to ApiService, and each suspend method makes one call inside
 * apiCall with its own failure message. Report and filter calls add the device id from
 * DeviceStore, while claim sends a random UUID instead.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.model.PackTaskClaimVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskFilterVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskReportRequest
import com.lanvavia.jinmangxingqiu.data.model.PackTaskReportVo
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import java.util.UUID

class PackTaskRepository(
    private val api: ApiService,
    private val deviceStore: DeviceStore
) {
    suspend fun getPackTask(): ApiResult<PackTaskStateVo> = apiCall("叠包数据加载失败") { api.getPackTask() }

    /**
     * showId, ecpm and currency go into the request body as given, nulls included, with no checks
     * here.
     */
    suspend fun reportPackTask(showId: String?, ecpm: Double?, currency: String?): ApiResult<PackTaskReportVo> =
        apiCall("曝光上报失败") {
            api.reportPackTask(
                deviceStore.deviceId(),
                PackTaskReportRequest(showId, ecpm, currency)
            )
        }

    suspend fun getPackTaskFilter(): ApiResult<PackTaskFilterVo> = apiCall("广告源名单加载失败") {
        api.getPackTaskFilter(deviceStore.deviceId())
    }

    /**
     * The key is made inside the lambda, so each call, retries included, sends a different key.
     */
    suspend fun claimPackTask(): ApiResult<PackTaskClaimVo> = apiCall("领取失败") {
        // 每次领取带一个新的幂等键
        api.claimPackTask(UUID.randomUUID().toString())
    }
}
