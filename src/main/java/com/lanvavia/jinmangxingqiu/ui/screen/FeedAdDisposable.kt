/*
 * Ends a feed ad effect on disposal: sets the shared active flag to false, then stops the native
 * ad carousel registered under source.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.lanvavia.jinmangxingqiu.ad.AdManager

internal class FeedAdDisposable(
    private val adManager: AdManager,
    private val source: String,
    private val active: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        active.value = false
        adManager.stopNativeCarousel(source)
    }
}
