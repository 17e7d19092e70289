package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong

/**
 * claiming stays true for the whole repository.claimPackTask() call and the refresh after it, and
 * is reset whether it succeeds or fails.
 */
internal suspend fun submitClaim(
    repository: PackTaskRepository,
    hint: androidx.compose.runtime.MutableState<String?>,
    claiming: androidx.compose.runtime.MutableState<Boolean>,
    packState: androidx.compose.runtime.MutableState<PackTaskStateVo>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer
) {
    claiming.value = true
    when (val result = repository.claimPackTask()) {
        is ApiResult.Success -> if (result.data.rewarded) {
            hint.value = "领到 +${result.data.goldAdded ?: 0L} 金豆"
            playCoinSoundOnce(lastCoinSoundAt, soundEffects)
        } else {
            hint.value = result.data.message ?: "暂时没领到"
        }
        is ApiResult.Error -> hint.value = result.message
    }
    // The claim result carries no pack state, so the state is fetched again.
    refreshPackState(repository, packState, hint, lastCoinSoundAt, soundEffects)
    claiming.value = false
}
