/*
 * Holds the phone-binding form in one StateFlow and runs two network actions against it. The input
 * handlers clean the phone and code text. sendCode and submit each read a snapshot, check a guard
 * on the state, set a busy flag, then launch a coroutine that calls the repository, reports the
 * result through showTip and clears the flag. A successful send also starts a per-second countdown
 * stored in the state. All tips share one job, so a newer tip replaces an older one.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.NewbieTaskRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * BindPhoneViewModel：手机绑定页面的状态管理与业务逻辑。
 *
 * 职责：
 * - 管理输入表单（手机号、验证码）
 * - 发送验证码（倒计时）
 * - 提交绑定（调用 newbieTask API）
 *
 * @param authRepository 认证仓库（发验证码）
 * @param newbieTaskRepository 新手任务仓库（绑定手机号）
 */
class BindPhoneViewModel(
    private val authRepository: AuthRepository,
    private val newbieTaskRepository: NewbieTaskRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(BindPhoneUiState())
    val uiState: StateFlow<BindPhoneUiState> = _uiState.asStateFlow()

    /** 提示消息自动消失 job */
    private var tipJob: Job? = null

    /**
     * 更新手机号输入。仅允许数字，最多 11 位。
     */
    fun onPhoneChange(value: String) {
        // Filtering happens before take, so the first 11 digits are kept: "138-0013-8000x" becomes
        // "13800138000".
        _uiState.update { it.copy(phone = value.filter { c -> c.isDigit() }.take(11)) }
    }

    /**
     * 更新验证码输入。仅允许数字，最多 6 位。
     */
    fun onCodeChange(value: String) {
        _uiState.update { it.copy(code = value.filter { c -> c.isDigit() }.take(6)) }
    }

    /**
     * 发送短信验证码。
     *
     * 流程：
     * 1. 校验是否可以发送
     * 2. 调用 authRepository.sendCode
     * 3. 成功：启动 60 秒倒计时 + 提示"验证码发送成功"
     * 4. 失败：提示错误信息
     */
    fun sendCode() {
        // The phone number is read from this snapshot, so edits made while the request is in
        // flight do not change the number sent.
        val state = _uiState.value
        if (!state.canSendCode) return

        // The flag is set synchronously, before the coroutine starts, so the UI sees the busy
        // state at once.
        _uiState.update { it.copy(isSendingCode = true) }

        viewModelScope.launch {
            when (val result = authRepository.sendCode(state.phone)) {
                is ApiResult.Success -> {
                    startCountdown()
                    showTip(SEND_CODE_SUCCESS_MESSAGE, isError = false)
                }

                is ApiResult.Error -> {
                    showTip(result.message, isError = true)
                }
            }
            // This runs after either branch, so the sending flag is cleared on both success and
            // error.
            _uiState.update { it.copy(isSendingCode = false) }
        }
    }

    /**
     * 提交手机绑定。
     *
     * 流程：
     * 1. 校验是否可以提交
     * 2. 调用 newbieTaskRepository.bindPhone
     * 3. 成功：提示"绑定成功" + 标记完成
     * 4. 失败：提示错误信息
     */
    fun submit() {
        val state = _uiState.value
        if (!state.canSubmit) return

        _uiState.update { it.copy(isSubmitting = true) }

        viewModelScope.launch {
            when (val result = newbieTaskRepository.bindPhone(state.phone, state.code)) {
                is ApiResult.Success -> {
                    showTip(BIND_SUCCESS_MESSAGE, isError = false)
                    // bindSuccess is only ever set to true here; nothing in this class resets it.
                    _uiState.update { it.copy(bindSuccess = true) }
                }

                is ApiResult.Error -> {
                    showTip(result.message, isError = true)
                }
            }
            _uiState.update { it.copy(isSubmitting = false) }
        }
    }

    /**
     * 显示提示消息，3 秒后自动消失。
     */
    private fun showTip(message: String, isError: Boolean) {
        // Cancelling the previous job also cancels its pending clear, so an older tip's timer
        // cannot wipe out a newer message.
        tipJob?.cancel()
        tipJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    tipMessage = message,
                    tipIsError = isError,
                )
            }
            // The tip is cleared only if this job is not cancelled during the wait.
            delay(TIP_DURATION_MS)
            _uiState.update {
                it.copy(
                    tipMessage = null,
                    tipIsError = false,
                )
            }
        }
    }

    /**
     * 验证码倒计时：60 秒递减到 0。
     */
    private fun startCountdown() {
        viewModelScope.launch {
            var remaining = 60
            while (remaining > 0) {
                _uiState.update { it.copy(countdown = remaining) }
                delay(1000L)
                remaining--
            }
            _uiState.update { it.copy(countdown = 0) }
        }
    }
}

/**
 * This text is shown as a non-error tip after a successful sendCode result.
 */
private const val SEND_CODE_SUCCESS_MESSAGE = "验证码发送成功"
