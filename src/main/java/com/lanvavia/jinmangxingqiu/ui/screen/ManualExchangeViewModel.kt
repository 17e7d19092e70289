/*
 * Runs the gold-to-cash exchange screen. loadInfo fills the balance, rate, fee rate and minimum
 * into one state flow. The input handlers keep a digits-only amount, and submit checks it locally
 * before calling the repository's exchange. One request id is kept for the same input, so a retry
 * after a failure without an error code sends the same id again. Changing the input or a
 * successful exchange clears that id.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 兑换请求号最大长度 */
private const val REQUEST_ID_MAX_LENGTH = 48

/** 手动兑换（金币换现金）页 ViewModel。 */
class ManualExchangeViewModel(private val walletRepository: WalletRepository) : ViewModel() {

    private val _uiState = MutableStateFlow(ManualExchangeUiState())
    val uiState: StateFlow<ManualExchangeUiState> = _uiState.asStateFlow()

    /** 一次输入对应一个请求号；重试时复用，输入变化后重新生成 */
    private var pendingRequestId: String? = null

    fun loadInfo() {
        viewModelScope.launch {
            // An Error result leaves state as it is, so rate stays 0.0 until a load succeeds, and
            // submit refuses to run.
            when (val result = walletRepository.getExchangeInfo()) {
                is ApiResult.Success -> _uiState.update {
                    it.copy(
                        goldNum = result.data.goldNum,
                        rate = result.data.rate,
                        feeRate = result.data.feeRate,
                        minGold = result.data.minGold,
                    )
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    fun onInputChange(value: String) {
        // Drops non-digits and keeps at most 12 characters, so "1,2a3" becomes "123". Twelve
        // digits always fit in a Long, so toLongOrNull in submit never fails for being too large.
        val digits = value.filter { it.isDigit() }.take(12)
        // A new amount counts as a new exchange, so the id from the earlier attempt is dropped.
        pendingRequestId = null
        _uiState.update { it.copy(input = digits) }
    }

    fun pickAmount(gold: Long) {
        if (gold > 0) {
            pendingRequestId = null
            _uiState.update { it.copy(input = gold.toString()) }
        }
    }

    fun submit() {
        val state = _uiState.value
        // Ignores repeat taps while a request is still running.
        if (state.submitting) return
        // Empty input parses to null and becomes 0, which shows the prompt below.
        val gold = state.input.toLongOrNull() ?: 0L
        if (gold <= 0) {
            _uiState.update { it.copy(message = "请输入兑换金币数") }
            return
        }
        if (gold < state.minGold) {
            _uiState.update { it.copy(message = "单次最少兑换${state.minGold}金币") }
            return
        }
        if (gold > state.goldNum) {
            _uiState.update { it.copy(message = "金币不足") }
            return
        }
        if (state.rate <= 0.0) {
            _uiState.update { it.copy(message = "兑换暂不可用，请稍后再试") }
            return
        }
        // Takes the id kept from an earlier failed attempt, or makes a new one and stores it for a
        // retry.
        val requestId = pendingRequestId ?: generateRequestId().also { pendingRequestId = it }
        _uiState.update { it.copy(submitting = true) }
        viewModelScope.launch {
            when (val result = walletRepository.manualExchange(gold, requestId)) {
                is ApiResult.Success -> {
                    pendingRequestId = null
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            input = "",
                            message = "兑换成功，${formatYuan(result.data.cashAmount)}元已到账",
                        )
                    }
                    // Loads the info again so the balance shown reflects the amount just spent.
                    loadInfo()
                }
                is ApiResult.Error -> {
                    // 有错误码时作废当前请求号；否则保留，重试时复用
                    if (result.code != null) pendingRequestId = null
                    _uiState.update { it.copy(submitting = false, message = result.message) }
                }
            }
        }
    }

    fun dismissMessage() = _uiState.update { it.copy(message = null) }

    /** 由不带横线的 UUID 截取到 48 字符以内 */
    private fun generateRequestId(): String =
        UUID.randomUUID().toString().replace("-", "").take(REQUEST_ID_MAX_LENGTH)
}
