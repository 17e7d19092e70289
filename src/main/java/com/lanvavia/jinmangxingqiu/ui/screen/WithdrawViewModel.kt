/*
 * Drives a withdrawal screen. It loads the withdrawal config and account status into one
 * WithdrawUiState flow, and it blocks withdrawal requests until the phone is bound, WeChat is
 * bound and authState is 2. It also runs the chain that opens WeChat receiving. Control goes from
 * handleDialogAction to startBind or openAccount. WeChat SDK results arrive later through two
 * manager flows collected in init, which continue the chain through bindWechat or
 * confirmAuthorization. The opening flag stops bind and open runs from overlapping, and every path
 * that ends a run clears it.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.WithdrawRepository
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthManager
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthResult
import com.lanvavia.jinmangxingqiu.wechat.WeChatTransferAuthManager
import com.lanvavia.jinmangxingqiu.wechat.WeChatTransferAuthResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WithdrawViewModel(
    private val withdrawRepository: WithdrawRepository,
    private val authRepository: AuthRepository,
) : ViewModel() {
    /**
     * Each update copies the current value and changes only its own fields, so writes from
     * different coroutines keep each other's fields.
     */
    private val _uiState = MutableStateFlow(WithdrawUiState())
    val uiState: StateFlow<WithdrawUiState> = _uiState.asStateFlow()

    // bind 完成后需要用 applicationContext 继续调用微信 SDK 唤起 openAccount。
    private var retryContext: Context? = null

    init {
        viewModelScope.launch {
            // Each non-null result is consumed before it is acted on, and null means nothing is
            // pending.
            WeChatTransferAuthManager.result.collect { result ->
                when (result) {
                    null -> Unit
                    // Shown carries no outcome, so confirmAuthorization reads authState from the
                    // server to pick the dialog. Opening stays true until that call returns.
                    WeChatTransferAuthResult.Shown -> {
                        WeChatTransferAuthManager.consumeResult()
                        confirmAuthorization()
                    }
                    // A cancelled authorization only ends the run and shows no dialog.
                    WeChatTransferAuthResult.Cancelled -> {
                        WeChatTransferAuthManager.consumeResult()
                        _uiState.value = _uiState.value.copy(opening = false)
                    }
                    is WeChatTransferAuthResult.Failure -> {
                        WeChatTransferAuthManager.consumeResult()
                        _uiState.value = _uiState.value.copy(
                            opening = false,
                            dialog = WithdrawDialog("开通失败", result.message),
                        )
                    }
                }
            }
        }
        viewModelScope.launch {
            // A successful bind passes its code to bindWechat, which then continues to
            // openAccount. Cancelled and Failure clear retryContext, so no openAccount follows.
            WeChatAuthManager.bindResult.collect { result ->
                when (result) {
                    null -> Unit
                    is WeChatAuthResult.Success -> {
                        WeChatAuthManager.consumeBindResult()
                        bindWechat(result.code)
                    }
                    WeChatAuthResult.Cancelled -> {
                        WeChatAuthManager.consumeBindResult()
                        retryContext = null
                        _uiState.value = _uiState.value.copy(opening = false)
                    }
                    is WeChatAuthResult.Failure -> {
                        WeChatAuthManager.consumeBindResult()
                        retryContext = null
                        _uiState.value = _uiState.value.copy(
                            opening = false,
                            dialog = WithdrawDialog("绑定失败", result.message),
                        )
                    }
                }
            }
        }
    }

    /**
     * The two requests run independently and may finish in either order, which is harmless because
     * each writes different fields. On error the earlier values stay in place and nothing is
     * shown.
     */
    fun load() {
        viewModelScope.launch {
            when (val result = withdrawRepository.getConfig()) {
                is ApiResult.Error -> Unit
                is ApiResult.Success -> {
                    _uiState.value = _uiState.value.copy(
                        enabled = result.data.enabled,
                        amounts = result.data.amounts,
                        autoPassAmount = result.data.autoPassAmount,
                        rules = result.data.rules,
                    )
                }
            }
        }
        viewModelScope.launch {
            when (val result = withdrawRepository.getAccount()) {
                is ApiResult.Error -> Unit
                is ApiResult.Success -> {
                    val dto = result.data
                    _uiState.value = _uiState.value.copy(
                        wechatBound = dto.wechatBound,
                        authState = dto.authState,
                        phoneBound = dto.phoneBound,
                    )
                }
            }
        }
    }

    /**
     * Checks run in a fixed order: submitting, then phone, then WeChat, then authState. They apply
     * only while enabled is true; when it is false the request goes straight to the server. For
     * example, with enabled true, both bindings true and authState 1, the "去开通" dialog is shown
     * and no request is sent.
     */
    fun apply(amountYuan: Double) {
        if (_uiState.value.submitting) return
        val state = _uiState.value
        if (state.enabled && !state.phoneBound) {
            _uiState.value = state.copy(
                dialog = WithdrawDialog(
                    title = "需先绑定手机号",
                    message = "提现需要绑定手机号，绑定后即可继续提现。",
                    confirmText = "去绑定",
                ),
            )
            return
        }
        if (state.enabled && !state.wechatBound) {
            _uiState.value = state.copy(
                dialog = WithdrawDialog(
                    title = "需先绑定微信",
                    message = "提现要先把微信号绑定到当前账号，授权后会顺带开通微信收款。",
                    confirmText = "去绑定",
                ),
            )
            return
        }
        if (state.enabled && state.authState != 2) {
            _uiState.value = state.copy(
                dialog = WithdrawDialog(
                    title = "需先开通微信收款",
                    message = "开通后提现款项直接打入你的微信零钱，只需授权一次。",
                    confirmText = "去开通",
                ),
            )
            return
        }
        // Submitting is set synchronously before the launch, so a second tap returns at the first
        // guard instead of sending a duplicate request.
        _uiState.value = state.copy(submitting = true)
        viewModelScope.launch {
            when (val result = withdrawRepository.apply(amountYuan)) {
                is ApiResult.Error -> {
                    _uiState.value = _uiState.value.copy(
                        submitting = false,
                        dialog = WithdrawDialog(
                            title = "提现失败",
                            message = result.message,
                        ),
                    )
                }
                is ApiResult.Success -> {
                    // The order number is kept in appliedOrderNo, and the dialog shows the amount
                    // the server returned, not the amount that was requested.
                    val dto = result.data
                    _uiState.value = _uiState.value.copy(
                        submitting = false,
                        appliedOrderNo = dto.orderNo,
                        dialog = WithdrawDialog(
                            title = "提交成功",
                            message = "已提交 ${formatYuan(dto.amount)} 元提现，当前状态：${dto.statusText}",
                        ),
                    )
                }
            }
        }
    }

    /**
     * Routes the dialog's confirm button by the current binding state, not by which dialog is
     * open. An unbound phone closes the dialog and calls onBindPhone. Unbound WeChat starts the
     * bind, and otherwise receiving is opened; both of those clear the dialog themselves.
     */
    fun handleDialogAction(context: Context, onBindPhone: () -> Unit) {
        val state = _uiState.value
        if (!state.phoneBound) {
            _uiState.value = state.copy(dialog = null)
            onBindPhone()
            return
        }
        if (!state.wechatBound) {
            startBind(context)
            return
        }
        openAccount(context)
    }

    private fun openAccount(context: Context) {
        // Opening blocks a second run, so repeated taps during a run do nothing.
        if (_uiState.value.opening) return
        _uiState.value = _uiState.value.copy(opening = true, dialog = null)
        viewModelScope.launch {
            when (val result = withdrawRepository.openAccount()) {
                is ApiResult.Error -> {
                    // 4001：账号尚未绑定微信，先走绑定流程
                    if (result.code == 4001) {
                        // Opening is cleared before startBind, because startBind returns at once
                        // while opening is true.
                        _uiState.value = _uiState.value.copy(opening = false)
                        startBind(context)
                    } else {
                        _uiState.value = _uiState.value.copy(
                            opening = false,
                            dialog = WithdrawDialog(
                                title = "开通失败",
                                message = result.message,
                            ),
                        )
                    }
                }
                is ApiResult.Success -> {
                    val dto = result.data
                    val pkg = dto.packageInfo
                    // When packageInfo is null or blank, the server has nothing for the SDK to
                    // authorize, so the returned authState is stored and the run ends here.
                    if (pkg.isNullOrBlank()) {
                        _uiState.value = _uiState.value.copy(
                            authState = dto.authState,
                            opening = false,
                            dialog = WithdrawDialog(
                                title = "已开通",
                                message = "你的微信收款已开通，现在可以提现了。",
                            ),
                        )
                    } else {
                        // Opening stays true. The run ends when the transfer result reaches the
                        // collector in init.
                        WeChatTransferAuthManager.start(context, pkg)
                    }
                }
            }
        }
    }

    private fun startBind(context: Context) {
        // This shares the opening guard with openAccount, so a bind cannot start while an open is
        // in progress.
        if (_uiState.value.opening) return
        _uiState.value = _uiState.value.copy(opening = true, dialog = null)
        retryContext = context.applicationContext
        // The result comes back through WeChatAuthManager.bindResult and is handled in init.
        WeChatAuthManager.sendBindAuth(context)
    }

    /**
     * Exchanges the SDK code for a server-side binding. On error, retryContext is dropped so the
     * chain stops at the failure dialog.
     */
    private suspend fun bindWechat(code: String) {
        when (val result = authRepository.bindWechat(code)) {
            is ApiResult.Error -> {
                retryContext = null
                _uiState.value = _uiState.value.copy(
                    opening = false,
                    dialog = WithdrawDialog(
                        title = "绑定失败",
                        message = result.message,
                    ),
                )
            }
            is ApiResult.Success -> {
                _uiState.value = _uiState.value.copy(wechatBound = true)
                // bindWechat 成功后接着调用 openAccount。
                val ctx = retryContext
                retryContext = null
                // Without a stored context there is nothing to call the SDK with, so the run ends
                // with WeChat bound but receiving not opened.
                if (ctx == null) {
                    _uiState.value = _uiState.value.copy(opening = false)
                    return
                }
                // Opening must be reset first, because openAccount returns at once while opening
                // is true.
                _uiState.value = _uiState.value.copy(opening = false)
                openAccount(ctx)
            }
        }
    }

    private suspend fun confirmAuthorization() {
        // Re-reads the account from the server rather than trusting the SDK's Shown signal. An
        // error produces the "result unknown" dialog, and the stored authState is left unchanged.
        when (val result = withdrawRepository.getAccount()) {
            is ApiResult.Error -> {
                _uiState.value = _uiState.value.copy(
                    opening = false,
                    dialog = WithdrawDialog(
                        title = "开通结果未知",
                        message = result.message,
                    ),
                )
            }
            is ApiResult.Success -> {
                val dto = result.data
                _uiState.value = _uiState.value.copy(
                    authState = dto.authState,
                    opening = false,
                    dialog = if (dto.authState == 2) {
                        WithdrawDialog(
                            title = "开通成功",
                            message = "已开通微信收款，现在可以提现了。",
                        )
                    } else {
                        WithdrawDialog(
                            title = "开通结果确认中",
                            message = "微信还在处理，请稍后重新进入本页查看。",
                        )
                    },
                )
            }
        }
    }

    fun dismissDialog() {
        _uiState.value = _uiState.value.copy(dialog = null)
    }

    /**
     * showRules and hideRules only toggle visibility. The rules text itself comes from load.
     */
    fun showRules() {
        _uiState.value = _uiState.value.copy(showRules = true)
    }

    fun hideRules() {
        _uiState.value = _uiState.value.copy(showRules = false)
    }
}
