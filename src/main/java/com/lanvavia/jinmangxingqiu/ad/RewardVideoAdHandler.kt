/*
 * Manages rewarded video ads per source key, creating one ad SDK instance per source and routing
 * its events to whichever load and show callbacks are currently stored for that source. A show
 * request either plays a ready ad at once or parks the caller as a pending show, starts a load,
 * and plays it from the loaded event, with a timeout that fails the caller instead. Load failures
 * set a per-source cooldown and schedule up to three backoff retries on a main-looper handler. An
 * in-flight flag with its own timeout keeps a source from starting overlapping loads. Reset and
 * release detach listeners and clear the shared per-source maps.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.rewardvideo.api.ATRewardVideoAd
import com.anythink.rewardvideo.api.ATRewardVideoExListener
import com.lanvavia.jinmangxingqiu.JinmangApp

/**
 * 激励视频广告处理器
 * 负责初始化、加载、展示激励视频广告
 */
internal class RewardVideoAdHandler(private val tag: String) {
    // 广告实例映射（按来源区分）
    private val rewardVideoAds = mutableMapOf<String, ATRewardVideoAd>()
    /**
     * Nullable per source; a repeated init call replaces it, and the listener reads it at event
     * time, so the latest value receives load events.
     */
    private val adLoadCallbacks = mutableMapOf<String, AdManager.AdLoadCallback?>()
    /**
     * Overwritten on every show, so play, reward and close events go to the most recent caller for
     * that source.
     */
    private val adShowCallbacks = mutableMapOf<String, AdManager.AdShowCallback?>()
    /**
     * Load lock per source; set in loadRewardVideoAd and released by the loaded or failed event,
     * the load timeout, or an exception from load().
     */
    private val rewardVideoLoadInFlight = mutableMapOf<String, Boolean>()
    /**
     * Absolute deadline in epoch milliseconds, written on each load failure and compared with the
     * current time by isRewardVideoFailCooldown.
     */
    private val rewardVideoFailCooldownUntil = mutableMapOf<String, Long>()
    private val maxAutoRetryCount = 3
    /**
     * Failures since the last successful load; scheduleAutoRetry stops once this reaches
     * maxAutoRetryCount.
     */
    private val autoRetryCounts = mutableMapOf<String, Int>()
    /**
     * Kept so a load timeout can be cancelled when the load finishes before it fires.
     */
    private val rewardVideoLoadTimeouts = mutableMapOf<String, Runnable>()

    /**
     * Every timeout and retry is posted here, so they run on the main thread, and release can drop
     * them all in one call.
     */
    private val retryHandler = Handler(Looper.getMainLooper())

    // 等待广告加载完成后自动展示
    private class PendingShow(
        val context: Context,
        val callback: AdManager.AdShowCallback
    )
    /**
     * Holds at most one waiting show per source; a newer request replaces the older one.
     */
    private val pendingShows = mutableMapOf<String, PendingShow>()
    private val pendingTimeouts = mutableMapOf<String, Runnable>()

    // 各来源广告位ID，空字符串表示该来源未配置广告位
    private fun getPlacementIdBySource(adSource: String): String {
        // Sources not listed fall through to the default placement; a blank id is treated as not
        // configured by both init paths.
        return when (adSource) {
            "daily_task_2" -> "YOUR_PLACEMENT_ID_DAILY_TASK_2"
            "daily_task_3" -> "YOUR_PLACEMENT_ID_DAILY_TASK_3"
            "daily_task_4" -> "YOUR_PLACEMENT_ID_DAILY_TASK_4"
            "daily_task_5" -> "YOUR_PLACEMENT_ID_DAILY_TASK_5"
            "daily_task_6" -> ""
            "daily_task_7" -> "YOUR_PLACEMENT_ID_DAILY_TASK_7"
            // 包任务"广告加成金币"专用广告位
            "pack_task_add_gold" -> "YOUR_PLACEMENT_ID_PACK_TASK_ADD_GOLD"
            "pack_task_claim" -> ""
            // 答题复活独立广告位
            "quiz_revive" -> "YOUR_PLACEMENT_ID_QUIZ_REVIVE"
            // "red_packet" 和其他默认情况使用默认广告位
            else -> "YOUR_PLACEMENT_ID_DEFAULT"
        }
    }

    /**
     * 初始化激励视频广告
     * @param context Application Context
     * @param callback 加载回调
     * @param adSource 广告来源标识符
     */
    fun initRewardVideoAd(context: Context, callback: AdManager.AdLoadCallback? = null, adSource: String = "red_packet") {
        // A blank id fails with the disabled error before any instance or map entry is created.
        if (getPlacementIdBySource(adSource).isBlank()) {
            if (callback != null) {
                callback.onAdFailed(disabledError("激励视频广告位ID未配置"))
            }
            return
        }
        try {
            // 已初始化过则只更新加载回调，不重复创建实例
            if (rewardVideoAds.containsKey(adSource)) {
                adLoadCallbacks[adSource] = callback
                return
            }

            // 创建广告实例
            val ad = ATRewardVideoAd(context, getPlacementIdBySource(adSource))
            rewardVideoAds[adSource] = ad

            // 保存加载回调
            adLoadCallbacks[adSource] = callback

            // 设置广告监听器
            ad.setAdListener(object : ATRewardVideoExListener {
                override fun onRewardedVideoAdLoaded() {
                    // A success resets the backoff, so the next failure waits 1 s again rather
                    // than continuing the old sequence.
                    autoRetryCounts[adSource] = 0
                    clearLoadTimeout(adSource)
                    rewardVideoLoadInFlight[adSource] = false
                    adLoadCallbacks[adSource]?.onAdLoaded()
                    // 如果有等待展示的请求，自动展示
                    playPendingShow(adSource)
                }

                override fun onRewardedVideoAdFailed(adError: AdError) {
                    Log.e(tag, "激励视频加载失败: ${adError.fullErrorInfo}, 来源: $adSource")
                    clearLoadTimeout(adSource)
                    rewardVideoLoadInFlight[adSource] = false
                    // Sets the cooldown deadline; show requests made within AD_FAIL_COOLDOWN_MS of
                    // this failure are rejected with COOLDOWN.
                    rewardVideoFailCooldownUntil[adSource] = System.currentTimeMillis() + AdConfig.AD_FAIL_COOLDOWN_MS
                    adLoadCallbacks[adSource]?.onAdFailed(adError)
                    // 加载失败时，启动指数退避自动重试
                    scheduleAutoRetry(adSource)
                }

                override fun onRewardedVideoAdPlayStart(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdShown()
                }

                override fun onRewardedVideoAdPlayEnd(adInfo: ATAdInfo) {
                }

                override fun onRewardedVideoAdPlayFailed(errorCode: AdError, adInfo: ATAdInfo) {
                    Log.e(tag, "激励视频播放失败: ${errorCode.fullErrorInfo}, 来源: $adSource")
                    // INTERRUPTED separates a failure during playback from the load-stage failures
                    // that use NO_FILL or COOLDOWN.
                    adShowCallbacks[adSource]?.onAdFailed(errorCode, AdFailReason.INTERRUPTED)
                }

                override fun onRewardedVideoAdClosed(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdClosed()
                }

                override fun onRewardedVideoAdPlayClicked(adInfo: ATAdInfo) {
                }

                override fun onReward(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdRewarded()
                }

                override fun onRewardFailed(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdRewardFailed()
                }

                // A second reward round is reported through the same rewarded and reward-failed
                // callbacks as the first.
                override fun onAgainReward(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdRewarded()
                }

                override fun onAgainRewardFailed(adInfo: ATAdInfo) {
                    adShowCallbacks[adSource]?.onAdRewardFailed()
                }

                override fun onRewardedVideoAdAgainPlayStart(adInfo: ATAdInfo) {
                }

                override fun onRewardedVideoAdAgainPlayEnd(adInfo: ATAdInfo) {
                }

                override fun onRewardedVideoAdAgainPlayFailed(errorCode: AdError, adInfo: ATAdInfo) {
                }

                override fun onRewardedVideoAdAgainPlayClicked(adInfo: ATAdInfo) {
                }

                override fun onDeeplinkCallback(adInfo: ATAdInfo, isSuccess: Boolean) {
                }

                override fun onDownloadConfirm(context: Context, adInfo: ATAdInfo, networkConfirmInfo: ATNetworkConfirmInfo) {
                }
            })

            // 设置广告收益监听器
            ad.setAdRevenueListener(AdListeners.createRevenueListener(tag, "激励视频", adSource))

            // 开始加载广告
            loadRewardVideoAd(adSource)
        } catch (e: Exception) {
            Log.e(tag, "初始化激励视频失败，来源: $adSource", e)
            callback?.onAdFailed(failError("初始化失败: ${e.message}"))
        }
    }

    /**
     * 加载激励视频广告
     * @param adSource 广告来源标识符
     */
    fun loadRewardVideoAd(adSource: String = "red_packet") {
        // A load is already pending for this source, so the call is dropped rather than calling
        // load() again.
        if (rewardVideoLoadInFlight[adSource] == true) {
            return
        }
        try {
            // With no instance for the source nothing happens and the lock stays unset.
            rewardVideoAds[adSource]?.let {
                rewardVideoLoadInFlight[adSource] = true
                // Scheduled before load() so that loaded or failed events arriving later can
                // cancel it.
                scheduleLoadTimeout(adSource)
                it.setLocalExtra(AdListeners.buildAdLocalExtra())
                it.load()
            }
        } catch (e: Exception) {
            clearLoadTimeout(adSource)
            rewardVideoLoadInFlight[adSource] = false
            Log.e(tag, "加载激励视频失败，来源: $adSource", e)
        }
    }

    // 加载超时后释放加载锁，避免一直处于加载中状态
    private fun scheduleLoadTimeout(adSource: String) {
        // Only releases the lock; no callback is told, so a caller waiting on a pending show
        // depends on its own timeout.
        val r = Runnable {
            rewardVideoLoadTimeouts.remove(adSource)
            if (rewardVideoLoadInFlight[adSource] == true) {
                rewardVideoLoadInFlight[adSource] = false
                Log.w(tag, "激励视频加载超时，释放加载锁，来源: $adSource")
            }
        }
        rewardVideoLoadTimeouts[adSource] = r
        // After 10 s with no loaded or failed event, the lock is released so that a later call can
        // load again.
        retryHandler.postDelayed(r, 10_000L)
    }

    private fun clearLoadTimeout(adSource: String) {
        // remove returns the stored runnable, which is also unposted from the handler; this does
        // nothing if none is stored.
        rewardVideoLoadTimeouts.remove(adSource)?.let { retryHandler.removeCallbacks(it) }
    }

    private fun scheduleAutoRetry(adSource: String) {
        // Delay doubles per failure: count 0 waits 1000 ms, 1 waits 2000 ms, 2 waits 4000 ms, and
        // at count 3 no more retries are scheduled.
        val count = autoRetryCounts[adSource] ?: 0
        if (count >= maxAutoRetryCount) return
        autoRetryCounts[adSource] = count + 1
        val delay = 1000L * (1 shl count)
        retryHandler.postDelayed({
            val ad = rewardVideoAds[adSource]
            // Skips the retry if the source was removed by reset or release, or an ad became ready
            // in the meantime.
            if (ad != null && !ad.isAdReady) {
                loadRewardVideoAd(adSource)
            }
        }, delay)
    }

    /**
     * 重新加载所有未就绪的激励视频广告
     */
    fun reloadAllUnreadyRewardVideoAds() {
        // Iterates over a copy of the keys, and loadRewardVideoAd's lock skips sources already
        // loading.
        rewardVideoAds.keys.toList().forEach { adSource ->
            val ad = rewardVideoAds[adSource]
            if (ad != null && !ad.isAdReady) loadRewardVideoAd(adSource)
        }
    }

    /**
     * 重置所有激励视频广告状态。
     * 释放旧的 ATRewardVideoAd 实例与冷却期，使下次 init 从零开始。
     */
    fun resetRewardVideoAds() {
        // Copies the keys because entries are removed from the map inside the loop.
        rewardVideoAds.keys.toList().forEach { adSource ->
            clearLoadTimeout(adSource)
            clearPendingShow(adSource)
            rewardVideoAds.remove(adSource)?.let {
                // Detaching listeners stops events from an old instance from touching state that a
                // later init builds for the same source.
                it.setAdListener(null)
                it.setAdRevenueListener(null)
            }
            adLoadCallbacks.remove(adSource)
            adShowCallbacks.remove(adSource)
            rewardVideoLoadInFlight.remove(adSource)
            rewardVideoFailCooldownUntil.remove(adSource)
            autoRetryCounts.remove(adSource)
        }
    }

    /**
     * 显示激励视频广告
     * @param context 上下文（必须是Activity）
     * @param callback 展示回调
     * @param adSource 广告来源标识符
     * @return true 表示广告已发起展示，false 表示失败
     */
    fun showRewardVideoAd(context: Context, callback: AdManager.AdShowCallback, adSource: String): Boolean {
        try {
            // Showing needs an Activity; any other context fails at once with NO_FILL.
            val activity = context as? Activity
                ?: run {
                    callback.onAdFailed(failError("显示广告需要Activity实例"), AdFailReason.NO_FILL)
                    return false
                }

            val ad = rewardVideoAds[adSource]
            if (ad == null) {
                // No instance yet: initAndWait creates one and queues this request.
                return initAndWait(context, callback, adSource)
            }

            // 每次展示都刷新最新回调
            adShowCallbacks[adSource] = callback
            ad.setLocalExtra(AdListeners.buildAdLocalExtra())
            // Clearing a stale pending show here stops its timeout from reporting a failure after
            // this ad has already shown.
            if (ad.isAdReady) {
                clearPendingShow(adSource)
                ad.show(activity, getATShowConfig())
                return true
            }

            // 广告位加载失败冷却期内直接跳过
            if (isRewardVideoFailCooldown(adSource)) {
                callback.onAdFailed(failError("广告位处于加载失败冷却期"), AdFailReason.COOLDOWN)
                return false
            }

            // 广告未就绪：加入等待队列，自动刷新加载，onAdLoaded 后自动展示
            enqueuePendingShow(context, callback, adSource)
            loadRewardVideoAd(adSource)
            // True here means the show is queued, not shown; the callback later gets onAdShown or
            // a timeout failure.
            return true

        } catch (e: Exception) {
            Log.e(tag, "显示激励视频失败，来源: $adSource", e)
            callback.onAdFailed(failError("显示失败: ${e.message}"), AdFailReason.NO_FILL)
            return false
        }
    }

    /**
     * 广告未初始化时，排队等待，onAdLoaded 后自动展示。
     * SDK 未就绪时直接失败。
     */
    private fun initAndWait(context: Context, callback: AdManager.AdShowCallback, adSource: String): Boolean {
        // Checks run in order SDK readiness, placement id, cooldown; each fails the callback and
        // returns false.
        if (!isTakuSdkReady(context)) {
            callback.onAdFailed(failError("广告 SDK 未就绪"), AdFailReason.NO_FILL)
            return false
        }
        if (getPlacementIdBySource(adSource).isBlank()) {
            callback.onAdFailed(disabledError("激励视频广告位ID未配置"), AdFailReason.NO_FILL)
            return false
        }
        if (isRewardVideoFailCooldown(adSource)) {
            callback.onAdFailed(failError("广告位处于加载失败冷却期"), AdFailReason.COOLDOWN)
            return false
        }
        // Queued before init because init starts the load, and the loaded event looks up this
        // entry to play it.
        enqueuePendingShow(context, callback, adSource)
        // The instance gets the application context while the Activity is kept in the pending
        // show; a null load callback means only the pending show reacts.
        initRewardVideoAd(context.applicationContext, null, adSource)
        return true
    }

    /**
     * False when the application object is not JinmangApp or reports the SDK as not ready.
     */
    private fun isTakuSdkReady(context: Context): Boolean =
        (context.applicationContext as? JinmangApp)?.isAdSdkReady() == true

    private fun enqueuePendingShow(context: Context, callback: AdManager.AdShowCallback, adSource: String) {
        // Cancels the previous request's timeout and drops it without notifying its callback.
        clearPendingShow(adSource)
        pendingShows[adSource] = PendingShow(context, callback)
        // 10秒超时兜底
        val r = Runnable {
            pendingTimeouts.remove(adSource)
            pendingShows.remove(adSource)
            callback.onAdFailed(failError("广告加载超时"), AdFailReason.NO_FILL)
        }
        pendingTimeouts[adSource] = r
        retryHandler.postDelayed(r, AdConfig.AD_LOAD_WAIT_TIMEOUT_MS)
    }

    private fun clearPendingShow(adSource: String) {
        pendingTimeouts.remove(adSource)?.let { retryHandler.removeCallbacks(it) }
        pendingShows.remove(adSource)
    }

    private fun playPendingShow(adSource: String) {
        // Each early return leaves the entry in place, so its timeout can still report failure.
        val pending = pendingShows[adSource] ?: return
        val ad = rewardVideoAds[adSource] ?: return
        val activity = pending.context as? Activity ?: return
        if (!ad.isAdReady) return
        // Cleared before show so the pending timeout cannot fire a failure after playback has
        // begun.
        clearPendingShow(adSource)
        adShowCallbacks[adSource] = pending.callback
        try {
            ad.show(activity, getATShowConfig())
        } catch (e: Exception) {
            Log.e(tag, "自动拉起激励视频失败，来源: $adSource", e)
            pending.callback.onAdFailed(failError("显示失败: ${e.message}"), AdFailReason.NO_FILL)
        }
    }
    
    /**
     * 检查激励视频广告是否就绪
     * @param adSource 广告来源标识符
     */
    fun isRewardVideoAdReady(adSource: String = "red_packet") = rewardVideoAds[adSource]?.isAdReady ?: false

    /**
     * 加载失败后进入 10 秒冷却期，冷却期内返回 true。
     */
    fun isRewardVideoFailCooldown(adSource: String = "red_packet"): Boolean {
        // A source that has never failed has no deadline and is never in cooldown.
        val until = rewardVideoFailCooldownUntil[adSource] ?: return false
        return System.currentTimeMillis() < until
    }
    
    /**
     * 获取ATShowConfig配置
     */
    private fun getATShowConfig() = ATShowConfig.Builder().scenarioId("reward_video").build()

    /**
     * 创建广告配置错误
     */
    private fun disabledError(msg: String): AdError = object : AdError("1000", "未配置", msg, "") {}

    /**
     * 创建失败错误
     */
    private fun failError(msg: String): AdError = object : AdError("1001", "本地失败", msg, "") {}

    /**
     * 释放资源
     */
    fun release() {
        // 清理广告实例（监听器置 null）
        rewardVideoAds.values.forEach { ad ->
            ad.setAdListener(null)
            ad.setAdRevenueListener(null)
        }
        rewardVideoAds.clear()
        adLoadCallbacks.clear()
        adShowCallbacks.clear()
        autoRetryCounts.clear()
        rewardVideoLoadInFlight.clear()
        rewardVideoLoadTimeouts.clear()
        pendingShows.clear()
        pendingTimeouts.clear()
        // Drops every load timeout, pending-show timeout and queued retry, so none runs after
        // release.
        retryHandler.removeCallbacksAndMessages(null)
    }
}
