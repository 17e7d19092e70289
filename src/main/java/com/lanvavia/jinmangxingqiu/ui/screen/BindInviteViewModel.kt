/*
 * Normalizes typed or pasted invite text into a code, binds it through InviteRepository, and
 * publishes all screen state through one StateFlow. onCodeChange writes the code, submit reads it
 * back, and showTip owns the message timer.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class BindInviteViewModel(
    private val inviteRepository: InviteRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(BindInviteUiState())
    val uiState: StateFlow<BindInviteUiState> = _uiState.asStateFlow()
    private var tipJob: Job? = null

    fun onCodeChange(value: String) {
        // Matching runs on the uppercased text: a labeled match wins, then a bare one, else every
        // character outside CODE_ALPHABET is dropped.
        val upperValue = value.uppercase()
        val normalized = (LABELED_CODE.find(upperValue) ?: BARE_CODE.find(upperValue))
            ?.groupValues
            ?.get(1)
            ?: upperValue.filter { it in CODE_ALPHABET }
        // Anything past CODE_LENGTH characters is cut off here.
        _uiState.update { it.copy(inviteCode = normalized.take(CODE_LENGTH)) }
    }

    fun submit() {
        val state = _uiState.value
        if (!state.canSubmit) return

        // Set before launching so a second tap fails canSubmit and cannot start another bind.
        _uiState.update { it.copy(isSubmitting = true) }
        viewModelScope.launch {
            when (val result = inviteRepository.bind(state.inviteCode)) {
                is ApiResult.Success -> {
                    showTip(BIND_SUCCESS_MESSAGE)
                    // isSubmitting stays true through this hold, so the success tip shows before
                    // bindSuccess flips.
                    delay(BIND_SUCCESS_HOLD_MS)
                    _uiState.update { it.copy(bindSuccess = true) }
                }
                is ApiResult.Error -> showTip(result.message)
            }
            _uiState.update { it.copy(isSubmitting = false) }
        }
    }

    private fun showTip(message: String) {
        // Cancel the previous timer so it cannot clear a newer message early.
        tipJob?.cancel()
        tipJob = viewModelScope.launch {
            _uiState.update { it.copy(tipMessage = message) }
            delay(TIP_DURATION_MS)
            _uiState.update { it.copy(tipMessage = null) }
        }
    }
}
