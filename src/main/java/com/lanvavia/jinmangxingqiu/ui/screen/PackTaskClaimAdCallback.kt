/*
 * Submits the claim only after a full rewarded-ad view. onAdRewarded marks settled and launches
 * submitClaim in scope, and from then on submitClaim controls claiming. settled is a shared flag
 * that must be false when the ad starts. It stops onAdClosed from cancelling a claim that is
 * already running. Closing the ad without a reward clears claiming and asks for a full view, while
 * a load failure clears claiming and shows reason.userHint.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.anythink.core.api.AdError
import com.lanvavia.jinmangxingqiu.ad.AdFailReason
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 领取激励广告回调 —— 只有完整观看拿到 `onAdRewarded` 才领奖；部分观看 /
 * 关闭 / 加载失败都不放水。
 */
internal class PackTaskClaimAdCallback(
    private val adWaiting: androidx.compose.runtime.MutableState<Boolean>,
    private val settled: Ref.BooleanRef,
    private val scope: CoroutineScope,
    private val repository: PackTaskRepository,
    private val hint: androidx.compose.runtime.MutableState<String?>,
    private val claiming: androidx.compose.runtime.MutableState<Boolean>,
    private val packState: androidx.compose.runtime.MutableState<PackTaskStateVo>,
    private val lastCoinSoundAt: AtomicLong,
    private val soundEffects: SoundEffectPlayer,
) : AdManager.AdShowCallback {
    override fun onAdShown() {
        adWaiting.value = false
    }

    override fun onAdRewarded() {
        adWaiting.value = false
        settled.element = true
        scope.launch { submitClaim(repository, hint, claiming, packState, lastCoinSoundAt, soundEffects) }
    }

    override fun onAdRewardFailed() {
        adWaiting.value = false
    }

    override fun onAdClosed() {
        adWaiting.value = false
        if (!settled.element) {
            claiming.value = false
            hint.value = "完整观看才能领取"
        }
    }

    override fun onAdFailed(error: AdError, reason: AdFailReason) {
        adWaiting.value = false
        // Marking settled here stops a later onAdClosed, if one arrives, from replacing the
        // failure hint.
        settled.element = true
        claiming.value = false
        hint.value = reason.userHint
    }
}
