/*
 * Decides whether the device should be blocked, publishes that decision through a state flow and
 * lets the user ask for a review. The check and recheck methods both call evaluate to classify
 * tags from DeviceRiskDetector locally; any high-risk tags are sent off by report in a background
 * coroutine. Only check also asks the backend blacklist, with a timeout, and check never clears an
 * existing block. startAdbWatch re-runs recheck whenever the USB debugging setting changes, so ADB
 * blocks can appear and lift at runtime.
 */
package com.lanvavia.jinmangxingqiu.risk

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.model.DeviceCheckRequest
import com.lanvavia.jinmangxingqiu.data.model.DeviceReviewApplyRequest
import com.lanvavia.jinmangxingqiu.data.model.DeviceRiskReportRequest
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.apiCall

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet

/**
 * 风控管理器：
 *   1. 检测设备风险（[DeviceRiskDetector]），得到 deviceTags；
 *   2. 命中高风险标签时异步上报服务端（best-effort，不阻塞判断）；
 *   3. 调 device/blacklist 拿后端黑名单判定；
 *   4. 把命中塞进 [block] StateFlow，路由守卫据此拦截。
 *
 * 阻断优先级：黑名单 > ADB。
 */
class RiskControlManager(
    private val context: Context,
    private val api: ApiService,
    private val deviceStore: DeviceStore
) {

    /**
     * Only check and recheck write this: check only ever raises it to a non-null value, while
     * recheck may reset it to null.
     */
    private val _block = MutableStateFlow<RiskBlockType?>(null)
    /** 当前阻断类型，null=未阻断。路由守卫监听此流来决定是否跳转。 */
    val block: StateFlow<RiskBlockType?> = _block.asStateFlow()

    /**
     * SupervisorJob keeps one failed report or recheck from cancelling the other coroutines in
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var adbObserver: ContentObserver? = null

    /**
     * 启动检测：
     *  - 本地分析设备风险，命中黑名单即刻 emit 阻断；
     *  - 发现高风险标记立即 fire-and-forget 上报服务端（不阻塞判断、不阻塞阻断）；
     *  - 调后端拿黑名单判定（短超时兜底）。
     * 任一命中得到阻断；均未命中得到 null。
     */
    suspend fun check(): RiskBlockType? {
        val (localBlock, highRisk) = evaluate()
        if (highRisk.isNotEmpty()) {
            // 异步上报，不影响判断与阻断（best-effort）。
            scope.launch { report(highRisk) }
        }
        // A local blacklist hit skips the remote query entirely, so no network wait precedes the
        // block.
        if (localBlock == RiskBlockType.DEVICE_BLACKLISTED) {
            // 端侧高风险：不等后端，直接阻断。
            _block.value = localBlock
            return localBlock
        }
        // 端侧未命中黑名单才询问后端判定（超时或失败按未拉黑处理）。
        val remoteBlack = queryBlacklistAwaiting()
        // The remote verdict outranks a local ADB hit: local ADB_ENABLED plus a remote blocked
        // reply gives DEVICE_BLACKLISTED. A null result leaves any earlier block in place.
        val result = if (remoteBlack) RiskBlockType.DEVICE_BLACKLISTED else localBlock
        if (result != null) {
            _block.value = result
        }
        return result
    }

    /**
     * 重判：已被黑名单阻断者保持不变；否则按本地分析结果覆盖当前阻断状态，
     * 命中高风险标签时同样异步上报。
     */
    suspend fun recheck(): RiskBlockType? {
        // A blacklist block is sticky here; only local evaluation follows, so recheck can never
        // reach the backend to lift it.
        if (_block.value == RiskBlockType.DEVICE_BLACKLISTED) return _block.value
        val (localBlock, highRisk) = evaluate()
        if (highRisk.isNotEmpty()) {
            scope.launch { report(highRisk) }
        }
        // Unlike check, this overwrites with null too, so an ADB block lifts once debugging is
        // switched off. A blacklist reply that landed while evaluate ran still wins.
        return _block.updateAndGet { if (it == RiskBlockType.DEVICE_BLACKLISTED) it else localBlock }
    }

    /**
     * 监听 USB 调试开关变更（ContentObserver(adb_enabled)）。
     * 命中变化即触发重判。
     */
    fun startAdbWatch() {
        // onChange is delivered on the main thread, so it only launches recheck onto the IO scope
        // instead of running it there.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                scope.launch {
                    val result = recheck()
                    Log.d(TAG, "USB 调试开关变化，重判结果=$result")
                }
            }
        }
        try {
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ADB_ENABLED),
                false,
                observer
            )
            // Stored only once registration succeeds, so it stays null after a failed
            // subscription.
            adbObserver = observer
        } catch (e: Exception) {
            // 监听失败不影响主流程。
            Log.w(TAG, "USB 调试开关订阅失败，仅靠启动检测与巡检", e)
        }
    }

    /**
     * 用户在复核页主动提交复核申请。
     * 返回 true 表示服务端已受理。
     */
    suspend fun requestReview(): Boolean {
        // Any non-Success result, whatever its failure cause, yields false.
        return apiCall("复核申请提交失败") {
            api.requestDeviceReview(DeviceReviewApplyRequest(deviceStore.deviceId()))
        } is ApiResult.Success
    }

    /** 本地风险分析：标签经静态表分类，黑名单优先于 ADB。返回（阻断类型、命中的高风险标签）。 */
    private suspend fun evaluate(): Pair<RiskBlockType?, List<String>> {
        val tags = DeviceRiskDetector.tags(context)
        // Keeps detector order, so the report carries exactly the high-risk tags that matched.
        val highRisk = tags.filter { it in DeviceRiskDetector.HIGH_RISK_TAGS }
        // Example: tags containing is_adb_enable and one high-risk tag give DEVICE_BLACKLISTED
        // with that tag. ADB alone yields no tags, so nothing is reported.
        return when {
            highRisk.isNotEmpty() ->
                RiskBlockType.DEVICE_BLACKLISTED to highRisk
            "is_adb_enable" in tags ->
                RiskBlockType.ADB_ENABLED to emptyList()
            else -> null to emptyList()
        }
    }

    /** 上报风险标签给服务端（失败不影响端侧判断与阻断）。 */
    private suspend fun report(tags: List<String>) {
        apiCall("风险上报失败") {
            api.reportRiskDevice(DeviceRiskReportRequest(deviceStore.deviceId(), tags))
        }
    }

    /**
     * 调后端黑名单判定，最多等待 [BLACKLIST_QUERY_TIMEOUT_MS]；超时返回 null，按未拉黑处理（不阻断）。
     */
    private suspend fun queryBlacklistAwaiting(): Boolean {
        // On timeout the result is null, which fails the Success check below and counts as not
        // blacklisted.
        val result = withTimeoutOrNull(BLACKLIST_QUERY_TIMEOUT_MS) {
            apiCall("黑名单查询失败") {
                api.checkDeviceBlacklist(DeviceCheckRequest(deviceStore.deviceId()))
            }
        }
        // True only when the call succeeded and the server marked the device blocked.
        return result is ApiResult.Success && result.data.blocked
    }

    private companion object {
        const val TAG = "RiskControlManager"
        /** 黑名单查询超时（ms）。 */
        const val BLACKLIST_QUERY_TIMEOUT_MS = 1500L
        /** 跳过风控开关。 */
        const val DEV_SKIP_RISK: Boolean = false
    }
}
