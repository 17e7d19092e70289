/*
 * Loads the wallet screen's figures from two repositories into one shared state flow. Each load
 * method runs in its own viewModelScope coroutine and copies only its own fields into the state,
 * so the two can be called in either order without overwriting each other. An error result leaves
 * the state unchanged.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 我的钱包页面 ViewModel。 */
class WalletViewModel(
    private val walletRepository: WalletRepository,
    private val inviteRepository: InviteRepository,
) : ViewModel() {

    /**
     * Starts from WalletUiState defaults, so zeros show until a load succeeds.
     */
    private val _uiState = MutableStateFlow(WalletUiState())
    val uiState: StateFlow<WalletUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            when (val result = walletRepository.getWallet()) {
                is ApiResult.Success -> _uiState.update {
                    // copy keeps the tribute fields that loadTributeLock may already have set.
                    it.copy(
                        goldNum = result.data.goldNum,
                        balance = result.data.balance,
                        lockedBalance = result.data.lockedBalance,
                        totalWithdraw = result.data.totalWithdraw,
                        totalGoldIncome = result.data.totalGoldIncome,
                    )
                }
                is ApiResult.Error -> Unit
            }
        }
    }

    /** 拉取进贡锁仓明细。 */
    fun loadTributeLock() {
        viewModelScope.launch {
            // On Error the earlier values stay, and no error flag reaches the UI.
            when (val result = inviteRepository.getTributeDetail()) {
                is ApiResult.Success -> _uiState.update {
                    // copy keeps the balance and gold fields written by load.
                    it.copy(
                        tributeLockedTotal = result.data.lockedTotal,
                        tributeApprentices = result.data.apprentices,
                    )
                }
                is ApiResult.Error -> Unit
            }
        }
    }
}
