/*
 * Runs the login screen's state for three sign-in paths: phone plus SMS code, one-click number
 * authentication, and WeChat authorization, which can require binding a phone first. All screen
 * data lives in one immutable LoginUiState held in a MutableStateFlow and replaced through
 * update/copy. The init block collects events from the WeChatAuthManager and NumberAuthManager
 * singletons and routes them into private login coroutines. Each successful login ends in
 * onLoggedIn, which saves the session and then sets loggedIn. For the phone-bind path,
 * prepareUnban must run before the WeChat result arrives, because the phone and code it stores are
 * read only when a WeChat Success is handled.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.model.LoginResponse
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.numberauth.NumberAuthEvent
import com.lanvavia.jinmangxingqiu.numberauth.NumberAuthManager
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthManager
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LoginViewModel(
    private val authRepository: AuthRepository,
    private val sessionStore: SessionStore
) : ViewModel() {
    private val _uiState = MutableStateFlow(LoginUiState())
    val uiState: StateFlow<LoginUiState> = _uiState.asStateFlow()

    /**
     * Boot-relative time, from SystemClock.elapsedRealtime, of the last accepted one-click
     * attempt. It starts at 0, so the first attempt always passes the 800 ms check.
     */
    private var oneClickAttemptedAt = 0L
    /**
     * Phone and code captured by prepareUnban and held until a WeChat result arrives. On Success
     * they are passed to wechatLogin; null means a plain WeChat login. Cancel, failure, page
     * resume and dismissUnban all clear them.
     */
    private var pendingUnbanPhone: String? = null
    private var pendingUnbanCode: String? = null
    /**
     * The running auto-hide coroutine for the current tip. Keeping it lets a new tip cancel the
     * old timer, which would otherwise clear the newer message early.
     */
    private var tipJob: Job? = null

    init {
        viewModelScope.launch {
            // A null result means nothing is waiting. Each non-null branch calls consumeResult
            // before acting on the value.
            WeChatAuthManager.result.collect { result ->
                when (result) {
                    null -> Unit
                    is WeChatAuthResult.Success -> {
                        WeChatAuthManager.consumeResult()
                        // Copy the pending values into locals first, because clearPendingUnban on
                        // the next lines nulls the fields.
                        val phone = pendingUnbanPhone
                        val phoneCode = pendingUnbanCode
                        clearPendingUnban()
                        wechatLogin(result.code, phone, phoneCode)
                    }
                    WeChatAuthResult.Cancelled -> {
                        WeChatAuthManager.consumeResult()
                        clearPendingUnban()
                    }
                    is WeChatAuthResult.Failure -> {
                        WeChatAuthManager.consumeResult()
                        clearPendingUnban()
                        showTip(result.message, true)
                    }
                }
            }
        }
        viewModelScope.launch {
            // Switched and Failure both drop back to code login at step 1 with the code cleared.
            // Failure also closes the auth page itself, since no login call will do it.
            NumberAuthManager.event.collect { event ->
                when (event) {
                    null -> Unit
                    is NumberAuthEvent.TokenReady -> {
                        NumberAuthManager.consumeEvent()
                        // oneClickLogin closes the auth page and resets isOneClickLoggingIn when
                        // the server call finishes.
                        oneClickLogin(event.accessToken)
                    }
                    NumberAuthEvent.Cancelled -> {
                        NumberAuthManager.consumeEvent()
                        _uiState.update { it.copy(isOneClickLoggingIn = false) }
                    }
                    NumberAuthEvent.Switched -> {
                        NumberAuthManager.consumeEvent()
                        _uiState.update {
                            it.copy(code = "", codeLogin = true, codeStep = 1, isOneClickLoggingIn = false)
                        }
                    }
                    is NumberAuthEvent.Failure -> {
                        NumberAuthManager.consumeEvent()
                        NumberAuthManager.quitAuthPage()
                        _uiState.update {
                            it.copy(code = "", codeLogin = true, codeStep = 1, isOneClickLoggingIn = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps only digits and at most 11 of them, e.g. "138-0013-8000-9" becomes "13800138000".
     */
    fun onPhoneChange(value: String) = _uiState.update { it.copy(phone = value.filter(Char::isDigit).take(11)) }

    fun onCodeChange(value: String) {
        val code = value.filter(Char::isDigit).take(6)
        _uiState.update { it.copy(code = code) }
        // Submits automatically on the sixth digit. login still applies its own canLogin check.
        if (code.length == 6) login()
    }

    fun onAgreedChange(value: Boolean) { _uiState.update { it.copy(agreed = value) } }

    fun showAgreementDialog(action: AgreementAction) {
        _uiState.update { it.copy(agreementDialogVisible = true, agreementPending = action) }
    }

    fun dismissAgreementDialog() {
        _uiState.update { it.copy(agreementDialogVisible = false, agreementPending = null) }
    }

    /**
     * Returns the action that was waiting behind the dialog, or null, so the caller can carry it
     * out once the user has agreed.
     */
    fun confirmAgreement(): AgreementAction? {
        val action = _uiState.value.agreementPending
        _uiState.update { it.copy(agreed = true, agreementDialogVisible = false, agreementPending = null) }
        return action
    }

    /**
     * Returning to the page while a WeChat authorization is still marked pending means the user
     * came back without a result. The attempt is dropped, along with any prepared phone-bind data.
     * The one-click spinner is also reset, since coming back to the page ends that attempt's UI.
     */
    fun onPageResumed() {
        if (WeChatAuthManager.hasPendingAuth()) {
            WeChatAuthManager.clearPendingAuth()
            clearPendingUnban()
            showTip("未完成微信授权", false)
        }
        if (_uiState.value.isOneClickLoggingIn) {
            _uiState.update { it.copy(isOneClickLoggingIn = false) }
        }
    }

    private fun showTip(message: String, isError: Boolean) {
        // Cancel before relaunching so only the newest tip's timer can clear the message.
        tipJob?.cancel()
        tipJob = viewModelScope.launch {
            _uiState.update { it.copy(tipMessage = message, tipIsError = isError) }
            delay(TIP_DURATION_MS)
            _uiState.update { it.copy(tipMessage = null, tipIsError = false) }
        }
    }

    fun sendCode(advanceStep: Boolean = false) {
        // The phone is taken from this snapshot, so edits made while the request is in flight do
        // not change the number being sent.
        val state = _uiState.value
        if (!state.canSendCode) return
        _uiState.update { it.copy(isSendingCode = true) }
        viewModelScope.launch {
            when (val result = authRepository.sendCode(state.phone)) {
                is ApiResult.Success -> {
                    startCountdown()
                    // advanceStep comes from nextToCodeStep: move to the code entry step and block
                    // resending until the countdown finishes. Otherwise only a success tip is
                    // shown.
                    if (advanceStep) {
                        _uiState.update { it.copy(codeStep = 2, canSendCode = false) }
                    } else {
                        showTip("验证码发送成功", false)
                    }
                }
                is ApiResult.Error -> showTip(result.message, true)
            }
            // Runs after either outcome, so the sending flag never stays stuck on.
            _uiState.update { it.copy(isSendingCode = false) }
        }
    }

    fun onUnbanPhoneChange(value: String) = _uiState.update { it.copy(unbanPhone = value.filter(Char::isDigit).take(11)) }

    fun onUnbanCodeChange(value: String) = _uiState.update { it.copy(unbanCode = value.filter(Char::isDigit).take(6)) }

    fun sendUnbanCode() {
        val state = _uiState.value
        if (!state.canSendUnbanCode) return
        _uiState.update { it.copy(sendingUnbanCode = true) }
        viewModelScope.launch {
            when (val result = authRepository.sendCode(state.unbanPhone)) {
                is ApiResult.Success -> { startUnbanCountdown(); showTip("验证码发送成功", false) }
                is ApiResult.Error -> showTip(result.message, true)
            }
            _uiState.update { it.copy(sendingUnbanCode = false) }
        }
    }

    /**
     * Returns false and changes nothing if canUnban is false. On success it stores the phone-bind
     * values for the next WeChat Success.
     */
    fun prepareUnban(): Boolean {
        val state = _uiState.value
        if (!state.canUnban) return false
        pendingUnbanPhone = state.unbanPhone
        pendingUnbanCode = state.unbanCode
        _uiState.update { it.copy(unbanPrepared = true) }
        return true
    }

    fun dismissUnban() {
        _uiState.update {
            it.copy(tipMessage = null, tipIsError = false, phoneBindRequired = false)
        }
        clearPendingUnban()
    }

    fun onOneClickAvailability(available: Boolean) {
        _uiState.update { it.copy(oneClickAvailable = available, oneClickChecked = true) }
    }

    fun useCodeLogin() { _uiState.update { it.copy(codeLogin = true, code = "", codeStep = 1, otherLoginPanelVisible = false) } }
    fun useOneClickLogin() = _uiState.update { it.copy(codeLogin = false, code = "", codeStep = 1, otherLoginPanelVisible = false) }

    fun nextToCodeStep() {
        val state = _uiState.value
        // A full 11-digit number is required. If the countdown is still running, a code was sent
        // recently, so the view just moves to step 2 without sending again.
        if (state.phone.length != 11 || state.isSendingCode) return
        if (state.countdown > 0) {
            _uiState.update { it.copy(codeStep = 2) }
        } else {
            sendCode(advanceStep = true)
        }
    }

    /**
     * Step 2 goes back to step 1 and clears the typed code. Step 1 leaves code login for one-click
     * login.
     */
    fun backInCodeLogin() {
        if (_uiState.value.codeStep == 2) {
            _uiState.update { it.copy(codeStep = 1, code = "") }
        } else {
            useOneClickLogin()
        }
    }

    fun showOtherLoginPanel() { _uiState.update { it.copy(otherLoginPanelVisible = true) } }
    fun dismissOtherLoginPanel() { _uiState.update { it.copy(otherLoginPanelVisible = false) } }

    fun restartPhoneStep() = _uiState.update {
        it.copy(phone = "", code = "", codeStep = 1, otherLoginPanelVisible = false)
    }

    fun prepareOneClickLogin(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Rejects taps within 800 ms of the last accepted one. For example, with the last tap at
        // 10000, a tap at 10500 (500 ms later) returns false, while one at 10900 is accepted and
        // becomes the new reference.
        if (now - oneClickAttemptedAt < 800L) return false
        oneClickAttemptedAt = now
        _uiState.update { it.copy(isOneClickLoggingIn = true) }
        return true
    }

    private fun oneClickLogin(accessToken: String) {
        viewModelScope.launch {
            // The auth page is closed in both branches. On error the screen falls back to code
            // login at step 1.
            when (val result = authRepository.oneClickLogin(accessToken)) {
                is ApiResult.Success -> {
                    NumberAuthManager.quitAuthPage()
                    onLoggedIn(result.data)
                }
                is ApiResult.Error -> {
                    NumberAuthManager.quitAuthPage()
                    _uiState.update { it.copy(codeLogin = true, code = "", codeStep = 1) }
                    showTip(result.message, true)
                }
            }
            _uiState.update { it.copy(isOneClickLoggingIn = false) }
        }
    }

    fun login() {
        val state = _uiState.value
        if (!state.canLogin) return
        _uiState.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            when (val result = authRepository.login(state.phone, state.code)) {
                is ApiResult.Success -> onLoggedIn(result.data)
                is ApiResult.Error -> {
                    // The rejected code is cleared so the user types a fresh one, and the
                    // auto-submit in onCodeChange can fire again.
                    _uiState.update { it.copy(code = "") }
                    showTip(result.message, true)
                }
            }
            _uiState.update { it.copy(loggingIn = false) }
        }
    }

    private fun wechatLogin(code: String, phone: String? = null, phoneCode: String? = null) {
        _uiState.update { it.copy(loggingIn = true) }
        viewModelScope.launch {
            when (val result = authRepository.wechatLogin(code, phone, phoneCode)) {
                is ApiResult.Success -> {
                    _uiState.update { it.copy(phoneBindRequired = false) }
                    onLoggedIn(result.data)
                }
                is ApiResult.Error -> if (result.code == 4031) {
                    _uiState.update {
                        it.copy(phoneBindRequired = true, tipMessage = null, tipIsError = false)
                    }
                } else {
                    showTip(result.message, true)
                }
            }
            _uiState.update { it.copy(loggingIn = false) }
        }
    }

    /**
     * Runs inside the calling login coroutine. loggedIn is set only after sessionStore.save
     * returns, and the numeric userId is stored as a String.
     */
    private suspend fun onLoggedIn(data: LoginResponse) {
        sessionStore.save(
            UserSession(
                data.token,
                data.userId.toString(),
                data.nickname,
                data.avatar
            )
        )
        _uiState.update { it.copy(loggedIn = true) }
    }

    private fun startCountdown() {
        viewModelScope.launch {
            // Ticks 60 down to 1 at one-second intervals, then sets 0 and turns canSendCode back
            // on, roughly 60 seconds after a successful send.
            for (i in 60 downTo 1) {
                _uiState.update { it.copy(countdown = i) }
                delay(1000)
            }
            _uiState.update { it.copy(countdown = 0, canSendCode = true) }
        }
    }

    private fun startUnbanCountdown() {
        viewModelScope.launch {
            // Same 60-second countdown for the phone-bind code. It restores only unbanCountdown,
            // with no separate send flag.
            for (i in 60 downTo 1) {
                _uiState.update { it.copy(unbanCountdown = i) }
                delay(1000)
            }
            _uiState.update { it.copy(unbanCountdown = 0) }
        }
    }

    private fun clearPendingUnban() {
        pendingUnbanPhone = null
        pendingUnbanCode = null
        // Also clears unbanPrepared so the UI no longer shows the phone-bind data as ready.
        _uiState.update { it.copy(unbanPrepared = false) }
    }
}
