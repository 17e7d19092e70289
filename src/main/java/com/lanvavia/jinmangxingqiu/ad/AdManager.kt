/*
 * Routes the app's reward video, banner, interstitial and native carousel ad calls to one handler
 * object per format, each keyed by an ad source string. Callers get the one shared instance
 * through getInstance. Load, filter and carousel-start calls are deferred through the
 * application's SDK-ready callback, while show, pause, resume, reset and destroy calls go straight
 * to the handlers. Companion helpers map daily task ids to ad source strings.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.app.Activity
import android.content.Context
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATSDK
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNativeAdView
import com.lanvavia.jinmangxingqiu.JinmangApp

class AdManager private constructor() {

    /**
     * Holds the application context, not the caller's, so no Activity is retained. It stays null
     * until init runs, and executeOnTakuSdkReady checks this to run init lazily.
     */
    private var context: Context? = null
    /**
     * Every handler is built with the same companion TAG.
     */
    private val rewardVideoHandler = RewardVideoAdHandler(TAG)
    private val bannerHandler = BannerAdHandler(TAG)
    private val interstitialHandler = InterstitialAdHandler(TAG)
    private val nativeAdHandler = NativeAdHandler(TAG)

    interface AdLoadCallback {
        fun onAdLoaded()
        fun onAdFailed(error: AdError)
    }

    /**
     * Only onAdShown has a default empty body, so implementers must supply every other method.
     */
    interface AdShowCallback {
        fun onAdShown() {}
        fun onAdRewarded()
        fun onAdRewardFailed()
        fun onAdClosed()
        fun onAdFailed(error: AdError, reason: AdFailReason)
    }

    /**
     * The !! cannot fail because the field was assigned on the line before. Calling init again
     * replaces the stored context and passes it to AdListeners.init again.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        AdListeners.init(this.context!!)
    }

    /**
     * Runs init on first use with the caller's context, then hands the action to the application's
     * addAdSDKInitCallback, which decides when it runs. The cast requires the application object
     * to be a JinmangApp, or it throws ClassCastException.
     */
    private fun executeOnTakuSdkReady(context: Context, action: () -> Unit) {
        if (this.context == null) this.init(context)
        (context.applicationContext as JinmangApp).addAdSDKInitCallback(action)
    }

    fun initRewardVideoAd(
        context: Context,
        callback: AdLoadCallback? = null,
        adSource: String = SOURCE_REWARD
    ) {
        executeOnTakuSdkReady(context) { rewardVideoHandler.initRewardVideoAd(context, callback, adSource) }
    }

    fun resetRewardVideoAds() {
        rewardVideoHandler.resetRewardVideoAds()
    }

    fun resetInterstitialAds() {
        interstitialHandler.resetInterstitialAds()
    }

    /**
     * Unlike initRewardVideoAd, this is not deferred until the SDK is ready; it returns whatever
     * Boolean the handler reports.
     */
    fun showRewardVideoAd(context: Context, callback: AdShowCallback, adSource: String = SOURCE_REWARD): Boolean {
        return rewardVideoHandler.showRewardVideoAd(context, callback, adSource)
    }

    fun initBannerAd(
        context: Context,
        callback: AdLoadCallback? = null,
        adSource: String = SOURCE_BANNER
    ) {
        executeOnTakuSdkReady(context) { bannerHandler.initBannerAd(context, callback, adSource) }
    }

    fun getBannerAd(adSource: String = SOURCE_BANNER): ATBannerView? {
        return bannerHandler.getBannerAd(adSource)
    }

    fun pauseBannerAd(adSource: String = SOURCE_BANNER) { bannerHandler.pauseBannerAd(adSource) }
    fun resumeBannerAd(adSource: String = SOURCE_BANNER) { bannerHandler.resumeBannerAd(adSource) }

    fun destroyBannerAd(adSource: String = SOURCE_BANNER) { bannerHandler.destroyBannerAd(adSource) }

    /**
     * Deferred like the load calls, so ATSDK.setFilterAdSourceIdList runs through the SDK-ready
     * callback.
     */
    fun setFilterAdSourceIds(context: Context, placementId: String, sourceIds: List<String>) {
        executeOnTakuSdkReady(context) { ATSDK.setFilterAdSourceIdList(placementId, sourceIds) }
    }

    fun startNativeCarousel(
        context: Context,
        adWidth: Int,
        adHeight: Int,
        onStarted: () -> Unit = {},
        adSource: String = SOURCE_NATIVE_PACK_TASK
    ) {
        // onStarted runs only after startCarousel returns, inside the same deferred action, so it
        // is not called before the SDK-ready callback fires.
        executeOnTakuSdkReady(context) {
            nativeAdHandler.startCarousel(context, adWidth, adHeight, adSource)
            onStarted()
        }
    }

    fun attachNativeContainer(container: ATNativeAdView, adSource: String = SOURCE_NATIVE_PACK_TASK) {
        nativeAdHandler.attachContainer(adSource, container)
    }

    fun detachNativeContainer(container: ATNativeAdView, adSource: String = SOURCE_NATIVE_PACK_TASK) {
        nativeAdHandler.detachContainer(adSource, container)
    }

    fun pauseNativeCarousel(adSource: String = SOURCE_NATIVE_PACK_TASK) { nativeAdHandler.pauseCarousel(adSource) }
    fun resumeNativeCarousel(adSource: String = SOURCE_NATIVE_PACK_TASK) { nativeAdHandler.resumeCarousel(adSource) }
    fun stopNativeCarousel(adSource: String = SOURCE_NATIVE_PACK_TASK) { nativeAdHandler.stopCarousel(adSource) }

    /**
     * Needs an Activity rather than a plain Context. All three callbacks are optional and are
     * passed to the handler unchanged.
     */
    fun showInterstitialAd(
        context: Activity,
        adSource: String = SOURCE_INTERSTITIAL,
        onShown: (() -> Unit)? = null,
        onWatched: ((InterstitialWatchResult) -> Unit)? = null,
        onPlayFailed: ((AdFailReason) -> Unit)? = null
    ): Boolean {
        return interstitialHandler.showInterstitialAd(context, adSource, onShown, onWatched, onPlayFailed)
    }

    companion object {
        private const val TAG = "AdManager"

        const val SOURCE_REWARD = "red_packet"
        const val SOURCE_BANNER = "home_banner"
        const val SOURCE_BANNER_PACK_TASK = "pack_task_banner"
        const val SOURCE_NATIVE_PACK_TASK = "pack_task_native"
        const val SOURCE_INTERSTITIAL = "interstitial_default"
        const val SOURCE_REWARD_TASK2 = "daily_task_2"
        const val SOURCE_REWARD_TASK3 = "daily_task_3"
        const val SOURCE_REWARD_TASK4 = "daily_task_4"
        const val SOURCE_REWARD_TASK5 = "daily_task_5"
        const val SOURCE_REWARD_TASK6 = "daily_task_6"
        const val SOURCE_REWARD_TASK7 = "daily_task_7"
        const val SOURCE_INTERSTITIAL_TASK8 = "daily_task_8"
        const val SOURCE_REVIVE = "quiz_revive"
        const val SOURCE_REWARD_PACK_ADD = "pack_task_add_gold"
        const val SOURCE_REWARD_PACK_CLAIM = "pack_task_claim"

        private const val TASK_ID_REWARD_2 = 2L
        private const val TASK_ID_REWARD_3 = 3L
        private const val TASK_ID_REWARD_4 = 4L
        private const val TASK_ID_REWARD_5 = 5L
        private const val TASK_ID_REWARD_6 = 6L
        private const val TASK_ID_REWARD_7 = 7L
        private const val TASK_ID_INTERSTITIAL_8 = 8L

        /**
         * For example, rewardAdSourceOf(4) returns "daily_task_4". Any id outside 2 to 7,
         * including 8, falls back to SOURCE_REWARD.
         */
        fun rewardAdSourceOf(taskId: Long): String = when (taskId) {
            TASK_ID_REWARD_2 -> SOURCE_REWARD_TASK2
            TASK_ID_REWARD_3 -> SOURCE_REWARD_TASK3
            TASK_ID_REWARD_4 -> SOURCE_REWARD_TASK4
            TASK_ID_REWARD_5 -> SOURCE_REWARD_TASK5
            TASK_ID_REWARD_6 -> SOURCE_REWARD_TASK6
            TASK_ID_REWARD_7 -> SOURCE_REWARD_TASK7
            else -> SOURCE_REWARD
        }

        /**
         * Only task id 8 gets its own source; every other id returns SOURCE_INTERSTITIAL.
         */
        fun interstitialAdSourceOf(taskId: Long): String = when (taskId) {
            TASK_ID_INTERSTITIAL_8 -> SOURCE_INTERSTITIAL_TASK8
            else -> SOURCE_INTERSTITIAL
        }

        fun isInterstitialTask(taskId: Long): Boolean = taskId == TASK_ID_INTERSTITIAL_8

        /**
         * Volatile supports double-checked locking: a thread that reads a non-null instance sees a
         * fully built object.
         */
        @Volatile
        private var instance: AdManager? = null

        fun getInstance(): AdManager {
            // The second null check inside synchronized stops two threads that both saw null from
            // each creating its own AdManager.
            return instance ?: synchronized(this) {
                instance ?: AdManager().also { instance = it }
            }
        }
    }
}
