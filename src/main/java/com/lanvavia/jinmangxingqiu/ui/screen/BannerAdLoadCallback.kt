/*
 * Receives banner load results for source and shares active and bannerAd with BannerAdDisposable,
 * so a banner loaded after the screen is disposed is destroyed rather than shown.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import com.anythink.banner.api.ATBannerView
import com.anythink.core.api.AdError
import com.lanvavia.jinmangxingqiu.ad.AdManager

/** Banner 加载结果：页面仍激活时挂载，否则销毁。*/
internal class BannerAdLoadCallback(
    private val adManager: AdManager,
    private val source: String,
    private val active: MutableState<Boolean>,
    private val bannerAd: MutableState<ATBannerView?>,
) : AdManager.AdLoadCallback {

    override fun onAdLoaded() {
        if (active.value) {
            bannerAd.value = adManager.getBannerAd(source)
        } else {
            adManager.destroyBannerAd(source)
        }
    }

    override fun onAdFailed(error: AdError) {
        // While still active, a failure leaves bannerAd unchanged.
        if (!active.value) adManager.destroyBannerAd(source)
    }
}
