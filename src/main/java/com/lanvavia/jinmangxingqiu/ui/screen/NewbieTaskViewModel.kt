/*
 * Holds newbie-task progress for the UI. load() fetches progress from the repository in
 * viewModelScope and copies its visible, allDone and tasks values into a read-only state flow that
 * screens collect.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.NewbieTaskRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NewbieTaskViewModel(
    private val repository: NewbieTaskRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(NewbieTaskUiState())
    val uiState: StateFlow<NewbieTaskUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // On success, copy replaces only these three fields and leaves any other state fields
            // alone. An error changes nothing, so a failed load keeps the defaults or the last
            // loaded values.
            when (val result = repository.getProgress()) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(
                        visible = result.data.visible,
                        allDone = result.data.allDone,
                        tasks = result.data.tasks
                    )
                }
                is ApiResult.Error -> Unit
            }
        }
    }
}
