/*
 * Exposes the ad-task server endpoints as suspend calls that each return an ApiResult. Every
 * method hands its request lambda to apiCall together with a call-specific failure message. The
 * task-list and prepare calls also send the device id read from DeviceStore, while the other calls
 * identify the task by its id alone.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.model.AdArrivalVo
import com.lanvavia.jinmangxingqiu.data.model.AdInterstitialRewardRequest
import com.lanvavia.jinmangxingqiu.data.model.AdInterstitialRewardVo
import com.lanvavia.jinmangxingqiu.data.model.AdPrepareVo
import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto

class AdTaskRepository(
    private val api: ApiService,
    private val deviceStore: DeviceStore,
) {
    suspend fun getAdTasks(): ApiResult<List<AdTaskDto>> = apiCall("任务加载失败") {
        api.getAdTasks(deviceStore.deviceId())
    }

    /**
     * Keyed only by taskId; unlike prepareAdTask, no device id is sent.
     */
    suspend fun arrivalAdTask(taskId: Long): ApiResult<AdArrivalVo> = apiCall("到账查询失败") {
        api.arrivalAdTask(taskId)
    }

    suspend fun prepareAdTask(taskId: Long): ApiResult<AdPrepareVo> = apiCall("观看确认失败") {
        api.prepareAdTask(taskId, deviceStore.deviceId())
    }

    suspend fun reportInterstitialStart(taskId: Long): ApiResult<String> = apiCall("插屏展示上报失败") {
        api.interstitialAdStart(taskId)
    }

    /**
     * The nullable show id, eCPM and currency values go into the request as given; only taskId and
     * trigger are required.
     */
    suspend fun reportInterstitialReward(
        taskId: Long,
        showId: String?,
        ecpm: Double?,
        currency: String?,
        trigger: String,
    ): ApiResult<AdInterstitialRewardVo> = apiCall("插屏观看上报失败") {
        api.interstitialAdReward(
            AdInterstitialRewardRequest(
                taskId = taskId,
                showId = showId,
                ecpm = ecpm,
                currency = currency,
                trigger = trigger,
            ),
        )
    }
}
