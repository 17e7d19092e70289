/*
 * Holds the promotion screen's state in one StateFlow and fills it from InviteRepository.
 * enterTeamTab sets today as the default date range once, then calls refreshTeamMembers, which
 * stores the filters and loads page 1. loadMoreTeamMembers then appends later pages using those
 * stored filters and the count already loaded. Both team-list paths use teamLoadingMore as their
 * busy flag, and teamJob tracks the running request. loadInviteInfo runs on its own and changes
 * only invite fields, and only on success.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PromotionViewModel(
    private val inviteRepository: InviteRepository
) : ViewModel() {

    /**
     * All changes go through update on this flow, so concurrent coroutines each apply their copy
     * to the latest state.
     */
    private val _uiState = MutableStateFlow(PromotionUiState())
    val uiState = _uiState.asStateFlow()
    /**
     * refreshTeamMembers cancels this job before starting a new one.
     */
    private var teamJob: Job? = null

    /** 进入「团队收入」tab：默认时间区间 = 今天（一次性，只设 from/to） */
    fun enterTeamTab() {
        // The flag is per ViewModel instance, so entering the tab again keeps whatever range was
        // set since.
        if (!teamDateRangeDefaulted) {
            teamDateRangeDefaulted = true
            val today = LocalDate.now().toString()
            _uiState.update { it.copy(teamFrom = today, teamTo = today) }
        }
        val s = _uiState.value
        // Every entry into the tab reloads page 1, using the stored keyword and range.
        refreshTeamMembers(keyword = s.teamKeyword, from = s.teamFrom, to = s.teamTo)
    }

    /**
     * 刷新团队成员列表（第一页）。
     * keyword/from/to 由调用方传入并写回 state。
     */
    fun refreshTeamMembers(keyword: String, from: String, to: String) {
        // Filters are stored before the request so loadMoreTeamMembers pages with the same ones.
        // teamLoadingMore also blocks it until page 1 returns. A page still loading for the old
        // filters is cancelled, so it can't be appended to the new list.
        _uiState.update {
            it.copy(
                teamKeyword = keyword,
                teamFrom = from,
                teamTo = to,
                teamLoadingMore = true
            )
        }
        teamJob?.cancel()
        teamJob = viewModelScope.launch {
            // Blank filters go to the repository as null rather than as empty strings. On error,
            // only the loading flags change and the previous list and totals stay.
            when (val result = inviteRepository.getTeamMembers(
                page = 1,
                size = TEAM_PAGE_SIZE,
                keyword = keyword.ifBlank { null },
                from = from.ifBlank { null },
                to = to.ifBlank { null }
            )) {
                is ApiResult.Success -> {
                    val data = result.data
                    // Page 1 replaces the whole list. For example, 20 members of a total of 45
                    // leave teamHasMore true, and 45 of 45 make it false.
                    _uiState.update { it.copy(
                        teamLoadingMore = false,
                        teamMembers = data.members,
                        teamTotal = data.total,
                        teamHasMore = data.members.size < data.total,
                        teamLoaded = true,
                        teamTotalValidDirect = data.totalValidDirect,
                        teamTotalTributeGold = data.totalTributeGold
                    ) }
                }
                is ApiResult.Error -> _uiState.update { it.copy(teamLoadingMore = false, teamLoaded = true) }
            }
        }
    }

    /** 加载下一页（追加） */
    fun loadMoreTeamMembers() {
        val s = _uiState.value
        // This stops a second request while one is running and any request once the end is
        // reached.
        if (!s.teamHasMore || s.teamLoadingMore) return
        _uiState.update { it.copy(teamLoadingMore = true) }
        // Filters and the member count are read from the snapshot s taken before launching.
        teamJob = viewModelScope.launch {
            // The page number comes from how many members are loaded, rounded up to whole pages: 40
            // gives page 3, and so does 39 when a member already shown came again and was dropped.
            val nextPage = (s.teamMembers.size + TEAM_PAGE_SIZE - 1) / TEAM_PAGE_SIZE + 1
            // An error clears teamHasMore, so no further pages load until refreshTeamMembers runs
            // again.
            when (val result = inviteRepository.getTeamMembers(
                page = nextPage,
                size = TEAM_PAGE_SIZE,
                keyword = s.teamKeyword.ifBlank { null },
                from = s.teamFrom.ifBlank { null },
                to = s.teamTo.ifBlank { null }
            )) {
                is ApiResult.Success -> {
                    val newMembers = result.data.members
                    // Dedup checks each incoming userId against the current list. For example, 20
                    // loaded plus a page of 20 with one repeat gives 39.
                    _uiState.update { current ->
                        // 按 userId 去重后追加到当前列表
                        val combined = current.teamMembers + newMembers.filterNot { incoming -> current.teamMembers.any { it.userId == incoming.userId } }
                        // An empty page ends paging even if the total says more exist.
                        current.copy(
                            teamLoadingMore = false,
                            teamMembers = combined,
                            teamTotal = result.data.total,
                            teamHasMore = newMembers.isNotEmpty() && combined.size < result.data.total
                        )
                    }
                }
                is ApiResult.Error -> _uiState.update { it.copy(teamHasMore = false, teamLoadingMore = false) }
            }
        }
    }

    /** 本地标志，仅初始化时默认一次 */
    private var teamDateRangeDefaulted = false

    /**
     * 静默从 API 刷新邀请相关数据，不显示骨架屏
     */
    fun loadInviteInfo() {
        // This job is not stored in teamJob, so team refreshes never cancel it.
        viewModelScope.launch {
            when (val result = inviteRepository.getInviteInfo()) {
                is ApiResult.Success -> {
                    val inv = result.data
                    _uiState.update {
                        // Null parent fields become empty strings, and the integer rewardEnabled
                        // counts as enabled only when it equals 1.
                        it.copy(
                            inviteCode = inv.inviteCode,
                            todayNew = inv.todayNew,
                            yesterdayNew = inv.yesterdayNew,
                            teamSize = inv.teamSize,
                            tributeLevel = inv.tributeLevel,
                            parentUserId = inv.parentUserId,
                            parentNickname = inv.parentNickname ?: "",
                            parentAvatar = inv.parentAvatar ?: "",
                            parentPhone = inv.parentPhone ?: "",
                            validDirectCount = inv.validDirectCount,
                            validDirect30dCount = inv.validDirect30dCount,
                            direct30dCount = inv.direct30dCount,
                            rewardEnabled = inv.rewardEnabled == 1,
                            rewardTiers = inv.rewardTiers,
                            rewardTotal = inv.rewardTotal,
                            tributeRatio = inv.tributeRatio
                        )
                    }
                }
                is ApiResult.Error -> { /* 静默失败 */ }
            }
        }
    }
}

// 团队收入分页每页条数
private const val TEAM_PAGE_SIZE = 20
