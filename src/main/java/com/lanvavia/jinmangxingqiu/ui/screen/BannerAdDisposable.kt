/*
 * Tears down a banner when its Compose effect leaves composition; active is cleared first, so a
 * load that BannerAdLoadCallback receives afterwards destroys the ad instead of mounting it.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.anythink.banner.api.ATBannerView
import com.lanvavia.jinmangxingqiu.ad.AdManager

internal class BannerAdDisposable(
    private val adManager: AdManager,
    private val source: String,
    private val active: MutableState<Boolean>,
    private val bannerAd: MutableState<ATBannerView?>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        bannerAd.value = null
        adManager.destroyBannerAd(source)
    }
}
