/*
 * Holds all state for a daily ad-task and invite-reward screen in one StateFlow, and every method
 * changes it by copying the current value. Task and invite data come from two repositories. A
 * rewarded ad runs in order: adjudicateWatch before playback, then onAdWatched or
 * onInterstitialWatched, then awaitArrival, which reloads the tasks. isLoading, claimingTaskId and
 * claimingTierIndex each let only one request of their kind run at a time. toastMessage and
 * arrivedGold are one-shot values that the screen clears through the consume methods.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.model.AdPrepareVo
import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto
import com.lanvavia.jinmangxingqiu.data.repository.AdTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * adTaskRepository：广告任务
 * inviteRepository：邀请与返赠
 */
class DailyViewModel(
    private val adTaskRepository: AdTaskRepository,
    private val inviteRepository: InviteRepository,
) : ViewModel() {

    /**
     * Only this class writes the state; the screen reads it through the read-only uiState.
     */
    private val _uiState = MutableStateFlow(DailyUiState())
    val uiState: StateFlow<DailyUiState> = _uiState.asStateFlow()

    /** 拉取广告任务列表；加载中时忽略重复调用。 */
    fun loadTasks() {
        // isLoading is set before the coroutine starts, so a second call made before the result
        // arrives returns here. A refresh requested by awaitArrival during a load is therefore
        // skipped.
        if (_uiState.value.isLoading) return
        _uiState.update { it.copy(isLoading = true, loadFailed = false) }
        viewModelScope.launch {
            when (val result = adTaskRepository.getAdTasks()) {
                is ApiResult.Success -> {
                    // The list is replaced as a whole, and loadFailed stays false from the reset
                    // above.
                    _uiState.update { it.copy(tasks = result.data, isLoading = false) }
                }
                is ApiResult.Error -> {
                    _uiState.update {
                        it.copy(isLoading = false, loadFailed = true, toastMessage = result.message)
                    }
                }
            }
        }
    }

    /**
     * 拉取邀请信息（返赠开关、有效直推人数与奖励阶梯）。
     * 拉取失败时保持原状态，不阻断页面。
     */
    fun loadInvite() {
        viewModelScope.launch {
            // Any error is ignored, so the earlier invite values and rewardLoaded stay as they
            // were.
            val result = inviteRepository.getInviteInfo()
            if (result is ApiResult.Success) {
                _uiState.update {
                    it.copy(
                        rewardEnabled = result.data.rewardEnabled == 1,
                        validDirectCount = result.data.validDirectCount,
                        rewardTiers = result.data.rewardTiers,
                        rewardLoaded = true,
                    )
                }
            }
        }
    }

    /**
     * 领取第 [tierIndex] 档邀请返赠奖励。
     * 成功提示「已领取N，已到账」
     * 并刷新邀请信息；失败展示服务端提示，按钮恢复可重试。
     */
    fun claimReward(tierIndex: Int) {
        // One claim runs at a time across all tiers: while tier 2 is pending, a tap on tier 0 is
        // dropped.
        if (_uiState.value.claimingTierIndex != null) return
        _uiState.update { it.copy(claimingTierIndex = tierIndex) }
        viewModelScope.launch {
            when (val result = inviteRepository.claimReward(tierIndex)) {
                is ApiResult.Success -> {
                    _uiState.update {
                        it.copy(
                            toastMessage = "已领取${formatYuan(result.data.amount)}，已到账",
                            claimingTierIndex = null,
                        )
                    }
                    // This starts its own coroutine to refetch tier and count data from the server
                    // after the claim.
                    loadInvite()
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(toastMessage = result.message, claimingTierIndex = null) }
                }
            }
        }
    }

    /**
     * 广告播放前调用，向服务端申请本次观看。
     * 返回申请结果；null 代表请求失败（此时不可开始播放）。
     * 不允许观看时（allowed=false）展示服务端原因文案，
     * 并同步服务端最新次数与冷却倒计时。
     */
    suspend fun adjudicateWatch(task: AdTaskDto): AdPrepareVo? {
        // The caller suspends here and must not start playback until a non-null result returns.
        return when (val result = adTaskRepository.prepareAdTask(task.taskId)) {
            is ApiResult.Success -> {
                val vo = result.data
                _uiState.update { state ->
                    state.copy(
                        tasks = state.tasks.map {
                            // Only the matching task takes the server's todayCount and cooldown.
                            // onAdWatched later checks its limit against these values.
                            if (it.taskId == task.taskId) it.copy(
                                todayCount = vo.todayCount,
                                cooldownRemainingSeconds = vo.cooldownRemainingSeconds,
                            ) else it
                        },
                        toastMessage = if (vo.allowed) state.toastMessage else (vo.reason ?: "暂不可观看"),
                    )
                }
                vo
            }
            is ApiResult.Error -> null
        }
    }

    /**
     * 激励广告播放完成后回调：上报到达并兑付奖励，随后刷新列表。
     * 领取进行中、今日次数已满或任务被封禁时忽略。
     */
    fun onAdWatched(task: AdTaskDto) {
        // This guard is shared with the interstitial path, so only one reward settles at a time.
        if (_uiState.value.claimingTaskId != null) return
        // The check uses the counts on the task that was passed in. With todayCount 5 and
        // dailyLimit 5, nothing is reported.
        if (task.todayCount >= task.dailyLimit || task.blocked) return
        _uiState.update { it.copy(claimingTaskId = task.taskId) }
        viewModelScope.launch {
            // Every outcome of awaitArrival clears claimingTaskId.
            awaitArrival(task)
        }
    }

    /** 插屏广告开始播放时上报。 */
    fun reportInterstitialStart(task: AdTaskDto) {
        viewModelScope.launch {
            // The result of this report is not used.
            adTaskRepository.reportInterstitialStart(task.taskId)
        }
    }

    /**
     * 插屏广告观看完成后上报奖励；
     * 上报失败则提示错误，成功则复用到达兑付流程。
     */
    fun onInterstitialWatched(
        task: AdTaskDto, showId: String?, ecpm: Double?, currency: String?, trigger: String,
    ) {
        // Unlike onAdWatched, this path does not check the daily limit or the blocked flag.
        if (_uiState.value.claimingTaskId != null) return
        _uiState.update { it.copy(claimingTaskId = task.taskId) }
        viewModelScope.launch {
            when (val result =
                adTaskRepository.reportInterstitialReward(task.taskId, showId, ecpm, currency, trigger)) {
                is ApiResult.Error -> {
                    // A failed report clears the guard and returns without calling the arrival
                    // step.
                    _uiState.update { it.copy(claimingTaskId = null, toastMessage = result.message) }
                    return@launch
                }
                is ApiResult.Success -> Unit
            }
            awaitArrival(task)
        }
    }

    /** 调到达接口完结本次奖励，成功则弹窗、失败提示重看，随后刷新列表。 */
    private suspend fun awaitArrival(task: AdTaskDto) {
        // A reward is set only when the call succeeds and arrived is true. arrived=false is
        // treated like an error.
        val arrivedReward = when (val arriveResult = adTaskRepository.arrivalAdTask(task.taskId)) {
            is ApiResult.Success -> if (arriveResult.data.arrived) arriveResult.data.rewardGold else null
            is ApiResult.Error -> null
        }
        _uiState.update {
            it.copy(
                claimingTaskId = null,
                toastMessage = if (arrivedReward != null) null else "本次奖励未确认，可重新观看",
                arrivedGold = arrivedReward,
            )
        }
        loadTasks()
    }

    /** 清除奖励金币，关闭获得金币弹窗。 */
    fun consumeArrival() {
        _uiState.update { it.copy(arrivedGold = null) }
    }

    /**
     * The screen calls this after it shows a toast, so the same message is not shown again.
     */
    fun consumeToast() {
        _uiState.update { it.copy(toastMessage = null) }
    }
}
