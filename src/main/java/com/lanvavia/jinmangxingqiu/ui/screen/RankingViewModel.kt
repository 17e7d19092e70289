/*
 * Loads the today and week rankings plus the matching theme titles for one topic, and publishes
 * them as a single RankingUiState. load marks the state as loading and cancels any earlier job. It
 * then fetches the three results one after another and writes them in one update, so observers
 * never see a half-filled screen.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.model.RankingDto
import com.lanvavia.jinmangxingqiu.data.model.ThemeDto
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.QuizRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RankingViewModel(
    private val quizRepository: QuizRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(RankingUiState())
    val uiState: StateFlow<RankingUiState> = _uiState.asStateFlow()
    /**
     * Holds the running load so that a later load can cancel it before starting its own.
     */
    private var loadJob: Job? = null

    fun load(topicKey: String) {
        val currentTopic = _uiState.value.topicKey
        // Only a repeat call for the same topic while it is still loading is skipped. Another
        // topic starts a new load and cancels the one still running, so its boards can't land late.
        if (topicKey == currentTopic && _uiState.value.isLoading) return

        _uiState.update { it.copy(topicKey = topicKey, isLoading = true, errorMessage = null) }
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            val today = fetchRanking(topicKey, "today")
            val week = fetchRanking(topicKey, "week")
            val theme = fetchTheme(topicKey)

            // remainingCards falls back from today's value to week's, then to 0; for example, if
            // today failed and week has 3, the result is 3. Only both boards failing sets the
            // error; a missing theme just leaves the titles empty.
            _uiState.update {
                it.copy(
                    today = today,
                    week = week,
                    remainingCards = today?.remainingCards ?: week?.remainingCards ?: 0,
                    topTitle = theme?.topTitle.orEmpty(),
                    bottomTitle = theme?.bottomTitle.orEmpty(),
                    isLoading = false,
                    errorMessage = if (today == null && week == null) "加载失败" else null,
                )
            }
        }
    }

    private suspend fun fetchRanking(topicKey: String, period: String): RankingDto? {
        return when (val result = quizRepository.getRanking(topicKey, period)) {
            is ApiResult.Success -> result.data
            else -> null
        }
    }

    /**
     * Fetches the whole theme list and picks the first entry with this topicKey; a failed call, a
     * null list or no match gives null.
     */
    private suspend fun fetchTheme(topicKey: String): ThemeDto? {
        return when (val result = quizRepository.getThemes()) {
            is ApiResult.Success -> result.data?.find { it.topicKey == topicKey }
            else -> null
        }
    }
}
