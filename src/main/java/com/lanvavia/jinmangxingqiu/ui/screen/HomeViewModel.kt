/*
 * Loads quiz themes into observable screen state. loadThemes sets the loading flag and clears any
 * earlier error, then fetches themes in the view model's coroutine scope. It writes back either
 * the theme list or the error message and ends loading in both cases. Screens read uiState, a
 * read-only view of the single mutable flow.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.QuizRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val quizRepository: QuizRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    fun loadThemes() {
        // Runs before launch, so collectors see loading start and the old error vanish before the
        // fetch begins.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            when (val result = quizRepository.getThemes()) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(themes = result.data, isLoading = false) }
                }
                is ApiResult.Error -> {
                    _uiState.update { it.copy(isLoading = false, errorMessage = result.message) }
                }
            }
        }
    }
}
