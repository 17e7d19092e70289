/*
 * Holds the pack-task page's placement ids and its shared helpers. refreshPackState fetches the
 * latest state and passes any server auto-claim to notifyAutoClaim, which sets the hint text and
 * plays the coin sound through the throttle in playCoinSoundOnce. The caller owns the MutableState
 * holders and the AtomicLong timestamp, and must pass the same AtomicLong on every call for the
 * throttle to hold.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong

/** 叠金币页信息流广告位（与 NativeAdHandler 加载的广告位一致）。 */
internal const val PACK_TASK_NATIVE_PLACEMENT_ID = "YOUR_NATIVE_PLACEMENT_ID"

/** 叠金币页横幅广告位（与 BannerAdHandler 加载的广告位一致）。 */
internal const val PACK_TASK_BANNER_PLACEMENT_ID = "YOUR_BANNER_PLACEMENT_ID"

/** 金币音效：距上次播放不足 1 秒时不重复播放。 */
internal fun playCoinSoundOnce(lastCoinSoundAt: AtomicLong, soundEffects: SoundEffectPlayer) {
    // Wall-clock millis; e.g. last play at 10000 and a call at 10400 is skipped, while a call at
    // 11200 plays and stores 11200. A fresh AtomicLong of 0 lets the first call play.
    val now = System.currentTimeMillis()
    // Calls within 1000 ms of the last played sound are dropped. The timestamp is updated only
    // when the sound actually plays.
    if (now - lastCoinSoundAt.get() < COIN_SOUND_MIN_GAP_MS) return
    lastCoinSoundAt.set(now)
    soundEffects.playCoinClaim()
}

/** 服务端自动领取了金币时提示并播放金币音效。 */
internal fun notifyAutoClaim(
    hint: MutableState<String?>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer,
    autoClaimedGold: Long?,
) {
    // A null, zero or negative amount shows no hint and plays no sound.
    if (autoClaimedGold == null || autoClaimedGold <= 0L) return
    // The hint is overwritten rather than queued, so it replaces any earlier message.
    hint.value = "叠包达标，已自动领取 $autoClaimedGold 金币"
    playCoinSoundOnce(lastCoinSoundAt, soundEffects)
}

/** 重新拉取叠包状态；失败时保持原状态。 */
internal suspend fun refreshPackState(
    repository: PackTaskRepository,
    packState: MutableState<PackTaskStateVo>,
    hint: MutableState<String?>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer,
) {
    // Errors are swallowed: no hint is set, so the caller cannot tell a failed refresh from an
    // unchanged one.
    when (val result = repository.getPackTask()) {
        is ApiResult.Success -> {
            // The whole state is replaced by the server copy before the claim hint is checked.
            packState.value = result.data
            notifyAutoClaim(hint, lastCoinSoundAt, soundEffects, result.data.autoClaimedGold)
        }
        is ApiResult.Error -> {}
    }
}
