/*
 * Keeps one ATBannerView per ad-source key, with its loading flag, loaded flag and load callback
 * held in parallel maps under the same key. initBannerAd creates the view, attaches the revenue
 * and banner listeners, then calls loadBannerAd, which adds the screen width to the local extras
 * and starts the SDK load. The listener later updates the flags and forwards the result to
 * whichever callback is stored for that source at that moment. destroyBannerAd drops one source
 * from every map and release clears them all, while pause and resume only change visibility.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.content.Context
import android.util.Log
import android.view.View
import com.anythink.banner.api.ATBannerExListener
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError

/**
 * 横幅广告处理器
 *
 * 管理多个横幅广告位，每个来源独立加载和管理
 */
class BannerAdHandler(
    private val tag: String
) {
    /**
     * Every map is keyed by adSource, so each source gets its own view, flags and callback.
     */
    private val bannerAds = mutableMapOf<String, ATBannerView>()
    private val bannerLoadingStates = mutableMapOf<String, Boolean>()
    private val bannerLoadedStates = mutableMapOf<String, Boolean>()
    private val adLoadCallbacks = mutableMapOf<String, AdManager.AdLoadCallback?>()

    /**
     * 初始化横幅广告
     */
    fun initBannerAd(
        context: Context,
        callback: AdManager.AdLoadCallback? = null,
        adSource: String = "home_banner"
    ) {
        val bannerPlacementId = "YOUR_BANNER_PLACEMENT_ID"
        // A blank id reports failure through the callback without creating a view or touching any
        // map.
        if (bannerPlacementId.isBlank()) {
            Log.w(tag, "横幅广告位ID未配置，跳过: $adSource")
            callback?.onAdFailed(error("横幅广告位ID未配置"))
            return
        }

        // 已存在则更新回调
        if (bannerAds.containsKey(adSource)) {
            // A null callback keeps the one already stored. A banner that has already loaded tells
            // the new caller at once.
            callback?.let { adLoadCallbacks[adSource] = it }
            if (bannerLoadedStates[adSource] == true) callback?.onAdLoaded()
            // While a load is still running the view is already in the map, so a second caller
            // ends here, and a non-null callback replaces the first caller's, which then hears
            // nothing.
            return
        }

        // 正在加载中
        if (bannerLoadingStates[adSource] == true) {
            return
        }

        // Set before the view exists so the flag is true for the whole load.
        bannerLoadingStates[adSource] = true

        try {
            val bannerAd = ATBannerView(context)
            bannerAds[adSource] = bannerAd
            // Stored before the listener is attached because the listener reads the map when the
            // event fires, not the callback captured here.
            adLoadCallbacks[adSource] = callback

            bannerAd.setPlacementId(bannerPlacementId)
            bannerAd.visibility = View.VISIBLE

            // 设置广告收益数据监听
            bannerAd.setAdRevenueListener(AdListeners.createRevenueListener(tag, "横幅", adSource))

            bannerAd.setBannerAdListener(object : ATBannerExListener {
                override fun onBannerLoaded() {
                    bannerLoadingStates[adSource] = false
                    bannerLoadedStates[adSource] = true
                    adLoadCallbacks[adSource]?.onAdLoaded()
                }

                override fun onBannerFailed(adError: AdError) {
                    Log.e(tag, "横幅加载失败: ${adError.fullErrorInfo}, 来源: $adSource")
                    bannerLoadingStates[adSource] = false
                    // The view stays in the map after a failure, so initBannerAd for this source
                    // returns early; a new attempt has to go through loadBannerAd.
                    bannerLoadedStates[adSource] = false
                    adLoadCallbacks[adSource]?.onAdFailed(adError)
                }

                override fun onBannerShow(adInfo: ATAdInfo) {}

                override fun onBannerClicked(adInfo: ATAdInfo) {}

                override fun onDeeplinkCallback(isRefresh: Boolean, adInfo: ATAdInfo, isSuccess: Boolean) {}

                override fun onDownloadConfirm(
                    activity: Context,
                    adInfo: ATAdInfo,
                    model: ATNetworkConfirmInfo
                ) {}

                override fun onBannerClose(adInfo: ATAdInfo) {
                    // Only hides the view; loadBannerAd or resumeBannerAd makes it visible again.
                    bannerAd.visibility = View.GONE
                }

                override fun onBannerAutoRefreshFail(adError: AdError) {
                    // Flags stay unchanged, so a banner that loaded earlier still counts as
                    // loaded.
                    Log.e(tag, "横幅自动刷新失败: ${adError.fullErrorInfo}, 来源: $adSource")
                }

                override fun onBannerAutoRefreshed(adInfo: ATAdInfo) {}
            })

            loadBannerAd(adSource)
        } catch (e: Exception) {
            Log.e(tag, "初始化横幅失败，来源: $adSource", e)
            // If the exception comes after the view entered the map, that entry stays and later
            // initBannerAd calls take the early return instead of retrying.
            bannerLoadingStates[adSource] = false
            callback?.onAdFailed(error("初始化失败: ${e.message}"))
        }
    }

    /**
     * 加载横幅广告
     */
    fun loadBannerAd(adSource: String = "home_banner") {
        try {
            // An unknown source does nothing.
            val bannerAd = bannerAds[adSource] ?: return
            bannerAd.visibility = View.VISIBLE

            val adWidth = bannerAd.context.resources.displayMetrics.widthPixels
            // Map plus a pair yields a new map, so a key_width from buildAdLocalExtra is
            // overridden; on a 1080-pixel-wide display key_width is 1080.
            val localExtra = AdListeners.buildAdLocalExtra() + ("key_width" to adWidth)
            bannerAd.setLocalExtra(localExtra)
            bannerAd.loadAd()
        } catch (e: Exception) {
            Log.e(tag, "加载横幅失败，来源: $adSource", e)
        }
    }

    /**
     * 获取横幅广告实例
     */
    fun getBannerAd(adSource: String = "home_banner"): ATBannerView? {
        return bannerAds[adSource]
    }

    /**
     * 检查横幅是否已加载
     */
    fun isBannerAdLoaded(adSource: String = "home_banner"): Boolean {
        return bannerLoadedStates[adSource] == true
    }

    /**
     * 销毁横幅广告
     */
    fun destroyBannerAd(adSource: String = "home_banner") {
        bannerAds.remove(adSource)?.destroy()
        bannerLoadingStates.remove(adSource)
        bannerLoadedStates.remove(adSource)
        adLoadCallbacks.remove(adSource)
    }

    /**
     * 暂停横幅广告
     */
    fun pauseBannerAd(adSource: String = "home_banner") {
        // Only hides the view; flags, callback and the view itself stay in place.
        bannerAds[adSource]?.visibility = View.GONE
    }

    /**
     * 恢复横幅广告
     */
    fun resumeBannerAd(adSource: String = "home_banner") {
        bannerAds[adSource]?.visibility = View.VISIBLE
    }

    private fun error(msg: String): AdError {
        // Builds a local AdError for failures that happen before the SDK is involved; only the
        // message text varies.
        return object : AdError("1000", "横幅本地失败", msg, "") {}
    }

    /**
     * 释放所有横幅广告
     */
    fun release() {
        // Destroys every view before the maps are emptied.
        bannerAds.values.forEach { it.destroy() }
        bannerAds.clear()
        bannerLoadingStates.clear()
        bannerLoadedStates.clear()
        adLoadCallbacks.clear()
    }
}
