/*
 * Polls for a server-side reward credit: it snapshots gold, then after each delay in
 * S2S_SETTLE_RETRY_MS refreshes packState and stops once gold exceeds the snapshot.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/** S2S 延迟结算：按 S2S_SETTLE_RETRY_MS 逐档延迟重拉状态，到账或重试用尽后结束 adding。 */
internal suspend fun settleAfterReward(
    packState: MutableState<PackTaskStateVo>,
    repository: PackTaskRepository,
    hint: MutableState<String?>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer,
    adding: MutableState<Boolean>,
) {
    val before = packState.value.goldNum
    var settled = false
    for (delayMs in S2S_SETTLE_RETRY_MS) {
        delay(delayMs)
        refreshPackState(repository, packState, hint, lastCoinSoundAt, soundEffects)
        // Example: with before at 100, if the first refresh shows 100 and the second 120, the loop
        // stops after the second delay.
        if (packState.value.goldNum > before) {
            settled = true
            break
        }
    }
    if (settled) playCoinSoundOnce(lastCoinSoundAt, soundEffects)
    // Reached whether or not the gold rose.
    adding.value = false
}
