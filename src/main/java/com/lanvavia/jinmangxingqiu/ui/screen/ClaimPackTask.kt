package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong

/**
 * claiming stays true for the whole repository.claim() call and is reset whether it succeeds or
 * fails.
 */
internal suspend fun submitClaim(
    repository: PackTaskRepository,
    hint: androidx.compose.runtime.MutableState<String?>,
    claiming: androidx.compose.runtime.MutableState<Boolean>,
    packState: androidx.compose.runtime.MutableState<PackTaskStateVo?>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer
) {
    claiming.value = true
    repository.claim().onSuccess { result ->
        packState.value = result.pack
        hint.value = "领到 +${result.coin} 金豆"
        // Passes 800 here, against 600 for the add-time sound. Both use the same lastCoinSoundAt.
        permissions.CoinSound.tryPlayRewardRaise(lastCoinSoundAt, 800, soundEffects)
    }.onFailure { e ->
        hint.value = e.message ?: "暂时没领到"
    }
    claiming.value = false
}
