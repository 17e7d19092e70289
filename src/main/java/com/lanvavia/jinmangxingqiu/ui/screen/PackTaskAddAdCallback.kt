/*
 * Drives the UI flags of the add-time rewarded ad. Every callback clears adWaiting once the ad
 * shows, ends or fails. A reward sets addRewarded and starts settleAfterReward in scope, which
 * keeps adding on until settlement. A close without a reward, or a load or show failure, turns
 * adding off, and a failure also shows reason.userHint. addRewarded is shared with the caller and
 * must be false when the ad starts; if it is still true from an earlier reward, onAdClosed never
 * clears adding.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.anythink.core.api.AdError
import com.lanvavia.jinmangxingqiu.ad.AdFailReason
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 加时激励广告回调 —— 拿到激励后在协程里等待服务端结算；未拿到激励就关闭时结束加时状态。
 */
internal class PackTaskAddAdCallback(
    private val adWaiting: androidx.compose.runtime.MutableState<Boolean>,
    private val addRewarded: AtomicBoolean,
    private val scope: CoroutineScope,
    private val packState: androidx.compose.runtime.MutableState<PackTaskStateVo>,
    private val repository: PackTaskRepository,
    private val hint: androidx.compose.runtime.MutableState<String?>,
    private val lastCoinSoundAt: AtomicLong,
    private val soundEffects: SoundEffectPlayer,
    private val adding: androidx.compose.runtime.MutableState<Boolean>,
) : AdManager.AdShowCallback {
    override fun onAdShown() {
        adWaiting.value = false
    }

    /**
     * Sets addRewarded before launching, so the onAdClosed that follows leaves adding on. The
     * reward is credited server to server; settleAfterReward polls the state and clears adding
     * once the gold arrives or the retries run out.
     */
    override fun onAdRewarded() {
        adWaiting.value = false
        addRewarded.set(true)
        scope.launch {
            settleAfterReward(packState, repository, hint, lastCoinSoundAt, soundEffects, adding)
        }
    }

    /**
     * A partial view gives no reward, so adding is left for onAdClosed to reset, because
     * addRewarded is still false then.
     */
    override fun onAdRewardFailed() {
        adWaiting.value = false
    }

    override fun onAdClosed() {
        adWaiting.value = false
        if (!addRewarded.get()) adding.value = false
    }

    /**
     * Clears adding whatever the value of addRewarded, unlike onAdClosed.
     */
    override fun onAdFailed(error: AdError, reason: AdFailReason) {
        adWaiting.value = false
        adding.value = false
        hint.value = reason.userHint
    }
}
