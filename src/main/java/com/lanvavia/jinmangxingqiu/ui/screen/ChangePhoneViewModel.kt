/*
 * Drives a phone number change that needs verification of both numbers: the user enters the old
 * and new numbers, requests a code for each, and then submits all four values in one call. Every
 * input and progress flag lives in one ChangePhoneUiState in a MutableStateFlow, which the screen
 * observes through uiState. Each action reads a state snapshot, checks its guard, sets a busy
 * flag, runs the repository call in viewModelScope and clears the flag afterwards. A successful
 * code send starts that number's countdown, and every outcome is reported through one shared tip
 * slot.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.ProfileRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The countdown publishes 60 down to 1, one step per second, and then 0, so a resend waits about
 * 60 seconds.
 */
private const val COUNTDOWN_SECONDS = 60

private const val SUCCESS_HOLD_MS = 700L

private const val SEND_CODE_SUCCESS_MESSAGE = "验证码发送成功"

private const val CHANGE_SUCCESS_MESSAGE = "更换成功"

class ChangePhoneViewModel(
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(ChangePhoneUiState())
    val uiState: StateFlow<ChangePhoneUiState> = _uiState.asStateFlow()

    /**
     * Holds the running tip coroutine so that a newer message can cancel the older one before that
     * one clears tipMessage.
     */
    private var tipJob: Job? = null

    fun onOldPhoneChange(value: String) {
        // Non-digits are dropped before truncation, so pasting "138-0013-8000x" keeps
        // "13800138000". Phone fields keep at most 11 digits.
        _uiState.update { state ->
            state.copy(oldPhone = value.filter { it.isDigit() }.take(11))
        }
    }

    fun onOldCodeChange(value: String) {
        // Code fields keep at most 6 digits. The same filtering applies to the new-number fields
        // below.
        _uiState.update { state ->
            state.copy(oldCode = value.filter { it.isDigit() }.take(6))
        }
    }

    fun onNewPhoneChange(value: String) {
        _uiState.update { state ->
            state.copy(newPhone = value.filter { it.isDigit() }.take(11))
        }
    }

    fun onNewCodeChange(value: String) {
        _uiState.update { state ->
            state.copy(newCode = value.filter { it.isDigit() }.take(6))
        }
    }

    fun sendOldCode() {
        // The snapshot is taken before the busy flag is set, so the number sent is the one present
        // at the tap, even if the field changes during the call.
        val state = _uiState.value
        // Returns without effect when the state's canSendOldCode guard is false.
        if (!state.canSendOldCode) return
        _uiState.update { s -> s.copy(isSendingOldCode = true) }
        viewModelScope.launch {
            when (val result = authRepository.sendCode(state.oldPhone)) {
                is ApiResult.Success -> {
                    startCountdown(forOldPhone = true)
                    showTip(SEND_CODE_SUCCESS_MESSAGE)
                }
                is ApiResult.Error -> showTip(result.message)
            }
            // Runs after either branch, so the busy flag clears on success and on error. The
            // countdown runs in its own coroutine and does not delay this line.
            _uiState.update { s -> s.copy(isSendingOldCode = false) }
        }
    }

    fun sendNewCode() {
        val state = _uiState.value
        if (!state.canSendNewCode) return
        _uiState.update { s -> s.copy(isSendingNewCode = true) }
        viewModelScope.launch {
            // Mirrors sendOldCode but uses the new number, its own busy flag and its own
            // countdown.
            when (val result = authRepository.sendCode(state.newPhone)) {
                is ApiResult.Success -> {
                    startCountdown(forOldPhone = false)
                    showTip(SEND_CODE_SUCCESS_MESSAGE)
                }
                is ApiResult.Error -> showTip(result.message)
            }
            _uiState.update { s -> s.copy(isSendingNewCode = false) }
        }
    }

    fun submit() {
        val state = _uiState.value
        if (!state.canSubmit) return
        _uiState.update { s -> s.copy(isSubmitting = true) }
        viewModelScope.launch {
            when (val result = profileRepository.changePhone(
                state.oldPhone,
                state.oldCode,
                state.newPhone,
                state.newCode
            )) {
                is ApiResult.Success -> {
                    // The tip is shown first and changeSuccess is set only after the hold, so the
                    // message stays visible for 700 ms; isSubmitting stays true through that wait.
                    showTip(CHANGE_SUCCESS_MESSAGE)
                    delay(SUCCESS_HOLD_MS)
                    _uiState.update { s -> s.copy(changeSuccess = true) }
                }
                is ApiResult.Error -> showTip(result.message)
            }
            // On success this runs only after the hold, once changeSuccess is already true.
            _uiState.update { s -> s.copy(isSubmitting = false) }
        }
    }

    /**
     * Writes only the field chosen by forOldPhone, so the two countdowns run independently: 60,
     * 59, and so on down to 1 at one-second steps, and then 0.
     */
    private fun startCountdown(forOldPhone: Boolean) {
        viewModelScope.launch {
            for (remaining in COUNTDOWN_SECONDS downTo 1) {
                _uiState.update { state ->
                    if (forOldPhone) {
                        state.copy(oldCountdown = remaining)
                    } else {
                        state.copy(newCountdown = remaining)
                    }
                }
                delay(1_000)
            }
            _uiState.update { state ->
                if (forOldPhone) {
                    state.copy(oldCountdown = 0)
                } else {
                    state.copy(newCountdown = 0)
                }
            }
        }
    }

    private fun showTip(message: String) {
        // Cancelling first stops an older job from blanking a newer tip early, so only the latest
        // message is cleared on schedule.
        tipJob?.cancel()
        tipJob = viewModelScope.launch {
            _uiState.update { state -> state.copy(tipMessage = message) }
            delay(TIP_DURATION_MS)
            _uiState.update { state -> state.copy(tipMessage = null) }
        }
    }
}
