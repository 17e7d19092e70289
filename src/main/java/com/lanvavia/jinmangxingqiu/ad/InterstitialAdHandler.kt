/*
 * Manages interstitial ads per ad source string, keeping one ATInterstitial per source together
 * with that source's loading flag, load lock, load timeout, retry count, fail cooldown and
 * callbacks, all in maps keyed by the same string. A show request plays a ready instance at once,
 * otherwise it is parked as a pending show while a load runs. The load-success listener replays
 * the pending show, and a timeout of AdConfig.AD_LOAD_WAIT_TIMEOUT_MS fails it if no load succeeds
 * first. Revenue callbacks fill one shared set of settlement fields, and video end or close
 * settles each show once, waiting up to 2 s for revenue before reporting anyway. All delayed work
 * is posted to one main-looper Handler, which release() empties.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdRevenueListener
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.ATShowConfig
import com.anythink.core.api.AdError
import com.anythink.interstitial.api.ATInterstitial
import com.anythink.interstitial.api.ATInterstitialExListener
import com.lanvavia.jinmangxingqiu.JinmangApp

/**
 * 插屏广告处理器
 *
 * 职责：
 * - 管理插屏实例生命周期（init、waiting、loadState、loadTimeout、retryCount）
 * - 加载防护（预加载重叠守护、10s 超时、自动重试）
 * - 加载兜底（单次最多 3 次重试，指数退避）
 * - show 執行（复用已 ready 实例）
 * - 收益采样与结算（showId + ecpm + currency + 触发字段）
 * - 广告生命周期回调（show / close）
 *
 * 核心规则：
 * - 播放前必须确认 isReady == true，未 ready 时暂存 show，ready 后自动拉起
 * - 客户端预加载重叠拦截（loadInFlight 加载锁）：同一广告源加载进行中时跳过重复 load()
 */
class InterstitialAdHandler(
    private val tag: String,
) {
    // ========== 插屏实例管理 ==========
    // 插屏实例 Map，key = 广告源标识
    private val interstitialAds: MutableMap<String, ATInterstitial> = mutableMapOf()

    // 插屏加载状态 Map，key = 广告源，value = 是否正在加载中
    private val interstitialLoadingStates: MutableMap<String, Boolean> = mutableMapOf()

    // 客户端预加载重叠拦截：插屏已触发加载锁，防重复请求。
    // 收到 onInterstitialAdLoaded / LoadFail 或 loadTimeout 时释放。
    private val interstitialLoadInFlight: MutableMap<String, Boolean> = mutableMapOf()

    // 插屏加载防护超时任务 Map
    // 命中超时则释放加载锁，防止插屏回调丢失导致永久等待
    private val interstitialLoadTimeouts: MutableMap<String, Runnable> = mutableMapOf()

    // 失败冷却：加载失败后 10 秒内视为冷却期，show 直接返回失败
    private val interstitialFailCooldownUntil: MutableMap<String, Long> = mutableMapOf()

    // 插屏加载兜底：自动重试次数计数（单次最多 3 次，指数退避 1s→2s→4s）
    private val maxAutoRetryCount = 3
    /**
     * Holds the attempts used since the last success; it is reset to 0 on load success and removed
     * on destroy. With counts 0, 1 and 2, scheduleAutoRetry waits 1000, 2000 and 4000 ms, and a
     * fourth failure finds 3 and stops.
     */
    private val autoRetryCounts: MutableMap<String, Int> = mutableMapOf()

    // 插屏加载回调 Map，key = 广告源
    private val adLoadCallbacks: MutableMap<String, AdManager.AdLoadCallback?> = mutableMapOf()
    // 已展示回调 Map，key = 广告源
    private val shownCallbacks: MutableMap<String, (() -> Unit)?> = mutableMapOf()
    // 观看结算回调 Map，key = 广告源
    private val watchedCallbacks: MutableMap<String, ((InterstitialWatchResult) -> Unit)?> = mutableMapOf()

    // ========== 收益结算字段（收益回调采样，close / 视频结束时结算） ==========
    private var showId: String? = null
    /**
     * These settlement fields, with showId above, are a single set for the whole handler, not per
     * source. They are cleared by resetWatchState before each show, and settle() treats a non-null
     * ecpm as the sign that revenue has arrived.
     */
    private var ecpm: Double? = null
    private var currency: String? = null
    /**
     * Once video end has triggered settlement, this flag makes the later close skip its own settle
     * call.
     */
    private var videoEnded = false
    /**
     * Ensures flush reports at most once per show until resetWatchState clears it.
     */
    private var settled = false
    // 结算触发防抖（收益回调未到时延迟 2s，到时仍为空则兜底结算）
    private var pendingTrigger: String? = null
    /**
     * Holds the 2 s fallback runnable. After it has flushed, running it again does nothing,
     * because pendingTrigger is then null.
     */
    private var settleTask: Runnable? = null

    /**
     * Load timeouts, retries, pending-show timeouts and settle fallbacks are all posted here, so
     * each of them runs on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    // 等待 ready 播放的 show 状态（插屏未 ready 时保存，加载完成后自动拉起 show）
    private val pendingShows: MutableMap<String, PendingShow> = mutableMapOf()
    // 等待 ready 超时任务 Map
    // 最多等 10s，到时 onPlayFailed(NO_FILL)
    private val pendingTimeouts: MutableMap<String, Runnable> = mutableMapOf()

    /**
     * The trigger strings are passed unchanged into InterstitialWatchResult so the receiver knows
     * what caused the settlement.
     */
    private companion object {
        // 结算触发类型
        const val TRIGGER_VIDEO_END = "video_end"
        const val TRIGGER_CLOSE = "close"
        // 收益回调未到时的延迟兜底
        const val REWARD_WAIT_MS = 2000L
    }

    /**
     * 等待 ready 播放的 show 记录
     */
    private data class PendingShow(
        val context: Activity,
        val onShown: (() -> Unit)?,
        val onWatched: ((InterstitialWatchResult) -> Unit)?,
        val onPlayFailed: ((AdFailReason) -> Unit)?,
    )

    /**
     * 初始化插屏广告
     *
     * 该广告源已有实例或正在初始化时跳过；否则创建 ATInterstitial 实例、注册回调并开始加载
     *
     * @param context Android 上下文
     * @param callback 广告加载回调
     * @param adSource 广告源标识符
     */
    fun initInterstitialAd(
        context: Context,
        callback: AdManager.AdLoadCallback? = null,
        adSource: String = "interstitial_default",
    ) {
        /**
         * An existing instance makes init a no-op, and the new callback is neither stored nor
         * invoked.
         */
        if (interstitialAds.containsKey(adSource)) {
            return
        }
        /**
         * Guards against a second init for the same source while the first is still loading.
         */
        if (interstitialLoadingStates[adSource] == true) {
            return
        }

        /**
         * A blank placement fails synchronously through a local AdError and stores nothing, so a
         * later call tries again from scratch.
         */
        val placementId = getPlacementIdBySource(adSource)
        if (placementId.isBlank()) {
            Log.w(tag, "插屏广告位ID未配置，跳过: $adSource")
            callback?.onAdFailed(error("插屏广告位ID未配置"))
            return
        }

        /**
         * Set before the constructor runs, so the catch block below can reset it if creation
         * throws.
         */
        interstitialLoadingStates[adSource] = true

        try {
            val ad = ATInterstitial(context, placementId)
            // The instance and callback are stored before any load, so the listener and
            // loadInterstitialAd can find them by source.
            interstitialAds[adSource] = ad
            adLoadCallbacks[adSource] = callback

            // The listener reads callbacks from the maps when each event fires rather than
            // capturing them, so callbacks installed later by startShow take effect.
            ad.setAdListener(object : ATInterstitialExListener {
                override fun onInterstitialAdLoaded() {
                    // Cancelling the timeout first keeps it from firing later and releasing a lock
                    // that a newer load may hold.
                    clearLoadTimeout(adSource)
                    interstitialLoadingStates[adSource] = false
                    interstitialLoadInFlight[adSource] = false
                    autoRetryCounts[adSource] = 0
                    adLoadCallbacks[adSource]?.onAdLoaded()
                    // 未 ready 时暂存的 show → ready 后自动拉起
                    playPendingShow(adSource)
                }

                override fun onInterstitialAdLoadFail(adError: AdError) {
                    Log.e(tag, "插屏加载失败: ${adError.getFullErrorInfo()}, 来源: $adSource")
                    clearLoadTimeout(adSource)
                    interstitialLoadingStates[adSource] = false
                    interstitialLoadInFlight[adSource] = false
                    // A failure opens a cooldown window until now + AD_FAIL_COOLDOWN_MS, and shows
                    // during that window fail with COOLDOWN. Retries still load because
                    // loadInterstitialAd does not check the cooldown.
                    interstitialFailCooldownUntil[adSource] = System.currentTimeMillis() + AdConfig.AD_FAIL_COOLDOWN_MS
                    adLoadCallbacks[adSource]?.onAdFailed(adError)
                    // 加载失败：按指数退避自动重试（最多 3 次）
                    scheduleAutoRetry(adSource)
                }

                override fun onInterstitialAdShow(adInfo: ATAdInfo) {
                    // Invokes the onShown stored by the most recent startShow for this source.
                    shownCallbacks[adSource]?.invoke()
                }

                override fun onInterstitialAdClose(adInfo: ATAdInfo) {
                    // After settling, the close reloads through the load lock, so a load already
                    // in flight is not duplicated.
                    if (!videoEnded) settle(adSource, TRIGGER_CLOSE)
                    // 关闭后重新加载
                    loadInterstitialAd(adSource)
                }

                override fun onInterstitialAdClicked(adInfo: ATAdInfo) {}

                override fun onInterstitialAdVideoStart(adInfo: ATAdInfo) {}

                override fun onInterstitialAdVideoEnd(adInfo: ATAdInfo) {
                    // 视频播放完成：触发结算
                    videoEnded = true
                    // settle() still returns early if the show has already been settled or has no
                    // watched callback.
                    settle(adSource, TRIGGER_VIDEO_END)
                }

                // A video error is only logged: no settlement, retry or failure callback follows
                // from it.
                override fun onInterstitialAdVideoError(adError: AdError) {
                    Log.e(tag, "插屏视频错误: ${adError.getFullErrorInfo()}, 来源: $adSource")
                }

                override fun onDeeplinkCallback(adInfo: ATAdInfo, isSuccess: Boolean) {}
                override fun onDownloadConfirm(context: Context, adInfo: ATAdInfo, networkConfirmInfo: ATNetworkConfirmInfo) {}
                override fun onInterstitialAdReward(adInfo: ATAdInfo) {}
            })

            // 注册收益回调：采集结算字段
            ad.setAdRevenueListener(object : ATAdRevenueListener {
                // The safeGet wrappers turn any exception from the info accessors into null.
                override fun onAdRevenuePaid(adInfo: ATAdInfo) {
                    showId = safeGetString { adInfo.showId }
                    ecpm = safeGetDouble { adInfo.ecpm }
                    currency = safeGetString { adInfo.currency }
                    Log.d(tag, "插屏收益回调: ecpm=$ecpm, currency=$currency, showId=$showId, 来源: $adSource")
                    // 收益到达时补发已暂存的结算
                    pendingTrigger?.let { settle(adSource, it) }
                }
            })

            // The first load goes through the same lock and timeout as every later reload.
            loadInterstitialAd(adSource)
        } catch (e: Exception) {
            Log.e(tag, "初始化插屏失败，来源: $adSource", e)
            // Only the loading flag is reset here; the caller learns of the failure through its
            // callback.
            interstitialLoadingStates[adSource] = false
            callback?.onAdFailed(error("初始化失败: ${e.message}"))
        }
    }

    /**
     * 加载插屏广告
     * 加载锁机制：同一广告源正在加载中时跳过重复 load()。
     * 本地 loadInFlight 标志在 load() 调用时立即设 true，收到加载回调/超时后释放。
     */
    fun loadInterstitialAd(adSource: String = "interstitial_default") {
        // A duplicate request while a load is in flight returns silently, with no callback.
        if (interstitialLoadInFlight[adSource] == true) {
            return
        }
        try {
            // Without an instance the method returns before the lock is taken, so nothing needs
            // undoing.
            val ad = interstitialAds[adSource] ?: return
            interstitialLoadInFlight[adSource] = true
            // The timeout is scheduled before load(), so a listener callback fired from inside
            // load() can still find it and clear it.
            scheduleLoadTimeout(adSource)
            ad.setLocalExtra(AdListeners.buildAdLocalExtra())
            ad.load()
        } catch (e: Exception) {
            // If load() throws, both the timeout and the lock are rolled back so the next call can
            // try again.
            clearLoadTimeout(adSource)
            interstitialLoadInFlight[adSource] = false
            Log.e(tag, "加载插屏失败，来源: $adSource", e)
        }
    }

    /**
     * 启动插屏加载防护超时
     * 10s 内未收到加载回调时强制释放加载锁
     */
    private fun scheduleLoadTimeout(adSource: String) {
        // On timeout only the lock is released. No callback is notified and no retry starts, so
        // pending shows rely on their own timeout.
        val runnable = Runnable {
            interstitialLoadTimeouts.remove(adSource)
            if (interstitialLoadInFlight[adSource] == true) {
                interstitialLoadInFlight[adSource] = false
                Log.w(tag, "插屏加载超时，释放加载锁，来源: $adSource")
            }
        }
        interstitialLoadTimeouts[adSource] = runnable
        mainHandler.postDelayed(runnable, 10_000L)
    }

    /**
     * 清除加载防护超时任务
     */
    private fun clearLoadTimeout(adSource: String) {
        interstitialLoadTimeouts.remove(adSource)?.let { mainHandler.removeCallbacks(it) }
    }

    /**
     * 插屏加载兜底：按指数退避自动重试（1s→2s→4s，最多 3 次）
     */
    private fun scheduleAutoRetry(adSource: String) {
        // The retry count is checked and incremented here, and the delay doubles with each
        // attempt.
        val count = autoRetryCounts.getOrDefault(adSource, 0)
        if (count >= maxAutoRetryCount) return
        autoRetryCounts[adSource] = count + 1
        val delayMs = (1 shl count) * 1000L
        mainHandler.postDelayed({
            val ad = interstitialAds[adSource]
            // At fire time the retry runs only if the instance still exists and is not ready. It
            // also goes through the lock, so it is skipped while another load is in flight.
            if (ad != null && !ad.checkAdStatus().isReady) {
                loadInterstitialAd(adSource)
            }
        }, delayMs)
    }

    /**
     * 展示插屏广告
     * ready 时直接播放；未 ready 时暂存 show 并触发加载（冷却期内直接失败）；未初始化时先初始化再等待
     */
    fun showInterstitialAd(
        context: Activity,
        adSource: String = "interstitial_default",
        onShown: (() -> Unit)? = null,
        onWatched: ((InterstitialWatchResult) -> Unit)? = null,
        onPlayFailed: ((AdFailReason) -> Unit)? = null,
    ): Boolean {
        // Returns true when the ad was played or queued. Returns false when the request failed
        // immediately, with onPlayFailed already called.
        try {
            val ad = interstitialAds[adSource]
            if (ad == null) {
                return initAndWait(context, adSource, onShown, onWatched, onPlayFailed)
            }

            if (ad.checkAdStatus().isReady) {
                // Dropping an older queued request here does not call that request's onPlayFailed.
                clearPendingShow(adSource)
                startShow(ad, context, adSource, onShown, onWatched)
                return true
            }

            // 冷却期内已知会失败：不 enqueue、不调 load，直接返回失败
            if (isInterstitialFailCooldown(adSource)) {
                onPlayFailed?.invoke(AdFailReason.COOLDOWN)
                return false
            }

            // This replaces any earlier pending show for this source without calling its
            // onPlayFailed.
            enqueuePendingShow(context, adSource, onShown, onWatched, onPlayFailed)
            loadInterstitialAd(adSource)
            return true
        } catch (e: Exception) {
            Log.e(tag, "显示插屏失败，来源: $adSource", e)
            // Any exception during show is reported as NO_FILL.
            onPlayFailed?.invoke(AdFailReason.NO_FILL)
            return false
        }
    }

    /**
     * 首次触发时尚未初始化：SDK 未就绪、广告位未配置或冷却期内直接失败，
     * 否则 pending + initInterstitialAd，ready 后自动 show
     */
    private fun initAndWait(
        context: Activity,
        adSource: String,
        onShown: (() -> Unit)?,
        onWatched: ((InterstitialWatchResult) -> Unit)?,
        onPlayFailed: ((AdFailReason) -> Unit)?,
    ): Boolean {
        // The checks run in order: SDK readiness, placement, then cooldown, and each failure is
        // reported before anything is queued.
        if (!isTakuSdkReady(context)) {
            onPlayFailed?.invoke(AdFailReason.NO_FILL)
            return false
        }
        if (getPlacementIdBySource(adSource).isBlank()) {
            onPlayFailed?.invoke(AdFailReason.NO_FILL)
            return false
        }

        if (isInterstitialFailCooldown(adSource)) {
            onPlayFailed?.invoke(AdFailReason.COOLDOWN)
            return false
        }

        // The show is queued before init, so a load that completes at once still finds it in
        // playPendingShow.
        enqueuePendingShow(context, adSource, onShown, onWatched, onPlayFailed)
        // The instance is built with the application context; the Activity is kept only in
        // PendingShow for the eventual show.
        initInterstitialAd(context.applicationContext, null, adSource)
        return true
    }

    /** 塔库 SDK 是否已就绪（由 Application 判断） */
    private fun isTakuSdkReady(context: Context): Boolean {
        // An application that is not a JinmangApp counts as not ready.
        val app = context.applicationContext as? JinmangApp
        return app != null && app.isAdSdkReady()
    }

    /**
     * 直接播放（不检查 ready），播放前重置结算状态
     */
    private fun startShow(
        ad: ATInterstitial,
        context: Activity,
        adSource: String,
        onShown: (() -> Unit)?,
        onWatched: ((InterstitialWatchResult) -> Unit)?,
    ) {
        // A show still waiting for its revenue settles now, before its callback is replaced, and
        // its delayed settle is taken off the queue so it can't settle this new show.
        settleTask?.let { mainHandler.removeCallbacks(it); it.run() }
        // These callbacks are swapped in only after the previous show's pending settlement has run
        // with the old ones.
        shownCallbacks[adSource] = onShown
        watchedCallbacks[adSource] = onWatched
        resetWatchState()
        ad.show(context, getShowConfig())
    }

    /**
     * 暂存 show 请求，<10s ready 自动拉起，>=10s onPlayFailed(NO_FILL)
     */
    private fun enqueuePendingShow(
        context: Activity,
        adSource: String,
        onShown: (() -> Unit)?,
        onWatched: ((InterstitialWatchResult) -> Unit)?,
        onPlayFailed: ((AdFailReason) -> Unit)?,
    ) {
        // At most one pending show and one timeout exist per source.
        clearPendingShow(adSource)
        pendingShows[adSource] = PendingShow(context, onShown, onWatched, onPlayFailed)
        val timeout = Runnable {
            pendingTimeouts.remove(adSource)
            // If a successful load already played the show, the entry is gone and the timeout does
            // nothing.
            val pending = pendingShows.remove(adSource)
            if (pending != null) {
                // 10s 到时兜底：回调 onPlayFailed
                pending.onPlayFailed?.invoke(AdFailReason.NO_FILL)
            }
        }
        pendingTimeouts[adSource] = timeout
        mainHandler.postDelayed(timeout, AdConfig.AD_LOAD_WAIT_TIMEOUT_MS)
    }

    /**
     * 清除等待 ready 的 show 记录和超时任务
     */
    private fun clearPendingShow(adSource: String) {
        pendingTimeouts.remove(adSource)?.let { mainHandler.removeCallbacks(it) }
        pendingShows.remove(adSource)
    }

    /**
     * 加载完成后自动播放暂存的 show
     */
    private fun playPendingShow(adSource: String) {
        // Both a pending entry and a ready instance are required. Otherwise the entry stays until
        // its own timeout fails it.
        val pending = pendingShows[adSource] ?: return
        val ad = interstitialAds[adSource]
        if (ad == null || !ad.checkAdStatus().isReady) return
        clearPendingShow(adSource)
        try {
            startShow(ad, pending.context, adSource, pending.onShown, pending.onWatched)
        } catch (e: Exception) {
            Log.e(tag, "自动拉起插屏失败，来源: $adSource", e)
            // A throw from the automatic show reaches the parked caller as NO_FILL.
            pending.onPlayFailed?.invoke(AdFailReason.NO_FILL)
        }
    }

    /**
     * 检查广告是否已准备好
     */
    fun isInterstitialAdReady(adSource: String = "interstitial_default"): Boolean {
        return interstitialAds[adSource]?.checkAdStatus()?.isReady == true
    }

    /**
     * 该来源是否处于"加载失败冷却期"。
     */
    fun isInterstitialFailCooldown(adSource: String = "interstitial_default"): Boolean {
        // A source with no failure recorded is never in cooldown. For example, a failure at t
        // blocks shows until t + AD_FAIL_COOLDOWN_MS.
        val cooldownUntil = interstitialFailCooldownUntil[adSource] ?: return false
        return System.currentTimeMillis() < cooldownUntil
    }

    /**
     * 销毁插屏广告实例
     *
     * 销毁后从 Map 移除，下次使用时会重新初始化。
     */
    fun destroyInterstitialAd(adSource: String = "interstitial_default") {
        // Timers and per-source state are cleared even when no instance exists. Detaching the
        // listeners stops late events from reaching this handler.
        clearPendingShow(adSource)
        clearLoadTimeout(adSource)
        interstitialLoadInFlight.remove(adSource)
        interstitialFailCooldownUntil.remove(adSource)
        autoRetryCounts.remove(adSource)
        val ad = interstitialAds.remove(adSource) ?: return
        ad.setAdListener(null)
        ad.setAdRevenueListener(null)
        interstitialLoadingStates.remove(adSource)
        adLoadCallbacks.remove(adSource)
        shownCallbacks.remove(adSource)
        watchedCallbacks.remove(adSource)
    }

    /**
     * 重置所有插屏广告（用于重新初始化）
     */
    fun resetInterstitialAds() {
        // The keys are copied to a list because destroyInterstitialAd removes entries while the
        // loop runs.
        interstitialAds.keys.toList().forEach { destroyInterstitialAd(it) }
    }

    /**
     * 重新加载插屏广告
     *
     * @param adSource 广告源标识符
     */
    fun reloadInterstitialAd(adSource: String = "interstitial_default") {
        // Unknown sources are ignored; the method does not create an instance.
        if (interstitialAds.containsKey(adSource)) {
            loadInterstitialAd(adSource)
        }
    }

    /**
     * 释放所有插屏资源
     */
    fun release() {
        // Listeners are detached before the maps are cleared, so no late event can write into the
        // emptied maps.
        interstitialAds.forEach { (_, ad) ->
            ad.setAdListener(null)
            ad.setAdRevenueListener(null)
        }
        interstitialAds.clear()
        interstitialLoadingStates.clear()
        interstitialLoadInFlight.clear()
        interstitialLoadTimeouts.clear()
        autoRetryCounts.clear()
        adLoadCallbacks.clear()
        shownCallbacks.clear()
        watchedCallbacks.clear()
        pendingShows.clear()
        pendingTimeouts.clear()
        // Passing null cancels every posted runnable on this handler, including retries and the
        // settle fallback, and none of their callbacks run.
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ========== 内部方法 ==========

    /**
     * 结算触发防抖（收益回调未到时延迟 2s，到时仍为空则兜底结算）
     */
    private fun settle(adSource: String, trigger: String) {
        // If ecpm is known, this flushes at once. Otherwise the first trigger is stored with a
        // 2000 ms fallback, and any later trigger while waiting is ignored. Example: video end
        // with no revenue stores video_end; revenue 800 ms later flushes video_end; the fallback
        // at 2000 ms finds pendingTrigger null.
        if (settled) return
        // Without a watched callback the show is not marked settled; it simply has nothing to
        // report.
        if (watchedCallbacks[adSource] == null) return  // 无结算回调，跳过
        if (ecpm != null) {
            flush(adSource, trigger)
        } else if (pendingTrigger == null) {
            pendingTrigger = trigger
            settleTask = Runnable {
                pendingTrigger?.let { flush(adSource, it) }
            }.also { mainHandler.postDelayed(it, REWARD_WAIT_MS) }
        }
    }

    /**
     * 执行结算上报
     */
    private fun flush(adSource: String, trigger: String) {
        if (settled) return
        // settled is set before the callback runs, so a settle call made from inside that callback
        // returns early.
        settled = true
        pendingTrigger = null
        // After a fallback flush, showId, ecpm and currency may all be null.
        watchedCallbacks[adSource]?.invoke(
            InterstitialWatchResult(showId, ecpm, currency, trigger),
        )
    }

    /**
     * 重置结算状态（每次 show 前调用）
     */
    private fun resetWatchState() {
        // All six fields are cleared together so nothing carries over from the previous show.
        showId = null; ecpm = null; currency = null
        videoEnded = false; settled = false; pendingTrigger = null
    }

    /**
     * 根据广告源名称获取广告位ID
     */
    private fun getPlacementIdBySource(adSource: String): String = when (adSource) {
        "daily_task_8" -> "YOUR_INTERSTITIAL_PLACEMENT_ID"
        else -> ""
    }

    /**
     * Every show uses this one fixed scenario id.
     */
    private fun getShowConfig(): ATShowConfig = ATShowConfig.Builder()
        .scenarioId("interstitial_ad_show_1")
        .build()

    /**
     * Both helpers return null instead of throwing.
     */
    private fun safeGetString(block: () -> String): String? = try { block() } catch (e: Exception) { null }
    private fun safeGetDouble(block: () -> Double): Double? = try { block() } catch (e: Exception) { null }

    /**
     * Builds a local AdError with code 1000 for failures that never reach the SDK.
     */
    private fun error(msg: String): AdError = object : AdError("1000", "插屏本地失败", msg, "") {}
}
