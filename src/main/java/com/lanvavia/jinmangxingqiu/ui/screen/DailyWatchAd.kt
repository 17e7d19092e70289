/*
 * Runs one ad-watch attempt for a daily task. It turns on loading, asks the view model to
 * adjudicate the watch, then shows an interstitial or a reward-video ad through AdManager, chosen
 * by task id. The completion, failure and not-started paths clear loading and call
 * releaseWatchLock with the shared timeout job and watching-task id. adShowSettled is shared
 * between the reward callbacks so that onAdClosed can tell whether a reward or a failure already
 * arrived. User-facing messages go to hint.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.app.Activity
import android.content.Context

import androidx.compose.runtime.MutableState

import com.anythink.core.api.AdError
import com.lanvavia.jinmangxingqiu.ad.AdFailReason
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto

import kotlinx.coroutines.Job

suspend fun dailyWatchAd(
    onAdLoadingChange: (Boolean) -> Unit,
    viewModel: DailyViewModel,
    task: AdTaskDto,
    context: Context,
    adShowSettled: MutableState<Boolean>,
    watchLockTimeoutJob: MutableState<Job?>,
    watchingTaskId: MutableState<Long?>,
    hint: MutableState<String?>
) {
    onAdLoadingChange(true)
    // Reset before showing so a settled flag left by an earlier attempt cannot suppress the
    // incomplete-watch hint in onAdClosed.
    adShowSettled.value = false
    // A null result or allowed == false falls to the else branch, which only clears loading and
    // the lock and sets no hint.
    val vo = viewModel.adjudicateWatch(task)
    if (vo?.allowed == true) {
        // Showing an ad needs an Activity; any other Context ends the attempt with the NO_ACTIVITY
        // hint.
        val activity = context as? Activity
        if (activity == null) {
            onAdLoadingChange(false)
            hint.value = AdFailReason.NO_ACTIVITY.userHint
            releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
            return
        }
        val ad = AdManager.getInstance()
        // The task id alone selects the ad type and, through the matching sourceOf call, the ad
        // source.
        if (AdManager.isInterstitialTask(task.taskId)) {
            val src = AdManager.interstitialAdSourceOf(task.taskId)
            val started = ad.showInterstitialAd(
                activity,
                src,
                {
                    // Runs when the interstitial starts: it reports the start but keeps the lock
                    // held until completion or failure.
                    onAdLoadingChange(false)
                    viewModel.reportInterstitialStart(task)
                },
                { r ->
                    onAdLoadingChange(false)
                    releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                    // The lock is released before the show id, ecpm, currency and trigger are
                    // passed to the view model.
                    viewModel.onInterstitialWatched(task, r.showId, r.ecpm, r.currency, r.trigger)
                },
                { reason ->
                    onAdLoadingChange(false)
                    hint.value = reason.userHint
                    releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                }
            )
            // A false return clears loading and the lock here, without setting a hint.
            if (!started) {
                onAdLoadingChange(false)
                releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
            }
        } else {
            val src = AdManager.rewardAdSourceOf(task.taskId)
            val started = ad.showRewardVideoAd(
                activity,
                object : AdManager.AdShowCallback {
                    override fun onAdShown() {
                        // Only hides loading; the lock stays held until reward, failure or close.
                        onAdLoadingChange(false)
                    }

                    override fun onAdRewarded() {
                        onAdLoadingChange(false)
                        // Marks the attempt settled so the later onAdClosed does not add the
                        // incomplete-watch hint.
                        adShowSettled.value = true
                        releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                        viewModel.onAdWatched(task)
                    }

                    override fun onAdRewardFailed() {
                        onAdLoadingChange(false)
                        adShowSettled.value = true
                        hint.value = "本次观看未获得奖励"
                        releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                    }

                    override fun onAdClosed() {
                        onAdLoadingChange(false)
                        // 关闭前既未发奖也未失败：提示需完整观看
                        if (!adShowSettled.value) {
                            hint.value = "完整观看才能获得奖励"
                        }
                        releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                    }

                    override fun onAdFailed(
                        error: AdError,
                        reason: AdFailReason,
                    ) {
                        onAdLoadingChange(false)
                        // Load or show failures also count as settled, so the failure reason stays
                        // as the hint after close.
                        adShowSettled.value = true
                        hint.value = reason.userHint
                        releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
                    }
                },
                src
            )
            if (!started) {
                onAdLoadingChange(false)
                releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
            }
        }
    } else {
        onAdLoadingChange(false)
        releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
    }
}
