/*
 * Suspends for gateMs, then checks how recently the user touched the screen, using the timestamp
 * that trackInteraction writes into lastInteractionAt. A recent touch triggers a pack task report,
 * and a success updates gold, claimability and the auto-claim hint, then reapplies the ad source
 * filter.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.delay

/** 等待 gateMs 后，若用户未闲置则上报；更新金币与自动领取提示，再刷新广告源过滤。 */
internal suspend fun idleReportJob(
    gateMs: Long,
    lastInteractionAt: AtomicLong,
    idlePauseMs: State<Long>,
    repository: PackTaskRepository,
    showId: String,
    ecpm: Double,
    currency: String,
    packState: MutableState<PackTaskStateVo>,
    lastCoinSoundAt: AtomicLong,
    soundEffects: SoundEffectPlayer,
    hint: MutableState<String?>,
    adManager: AdManager,
    context: Context,
) {
    delay(gateMs)
    // Example: with idlePauseMs 5000 and the last touch 3000 ms ago, 3000 <= 5000, so it reports;
    // a touch 6000 ms ago skips the report.
    if (System.currentTimeMillis() - lastInteractionAt.get() <= idlePauseMs.value) {
        when (val report = repository.reportPackTask(showId, ecpm, currency)) {
            is ApiResult.Success -> {
                // A null totalGold leaves packState untouched, but the hint and filter steps still
                // run.
                report.data.totalGold?.let { gold ->
                    if (gold > packState.value.goldNum) {
                        // The sound plays only on a rise, compared against the gold held before
                        // this update.
                        playCoinSoundOnce(lastCoinSoundAt, soundEffects)
                    }
                    // claimable is recomputed on each update. For example, gold 100 with threshold
                    // 100 gives true.
                    packState.value = packState.value.copy(
                        goldNum = gold,
                        claimable = gold >= packState.value.claimThreshold,
                    )
                }
                notifyAutoClaim(hint, lastCoinSoundAt, soundEffects, report.data.autoClaimGold)
                applyAdSourceFilter(repository, adManager, context)
            }
            is ApiResult.Error -> Unit
        }
    }
}
