package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.WithdrawRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 提现记录页面 ViewModel，管理分页加载。 */
class WithdrawRecordViewModel(
    private val repository: WithdrawRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WithdrawRecordUiState())
    val uiState: StateFlow<WithdrawRecordUiState> = _uiState.asStateFlow()

    private var nextPage = 1

    fun load() {
        if (_uiState.value.loading) return
        // Refresh asks for page 1 and replaces the list.
        loadPage(replace = true)
    }

    fun loadMore() {
        if (_uiState.value.loading || _uiState.value.noMore) return
        loadPage(replace = false)
    }

    private fun loadPage(replace: Boolean) {
        // The page is captured before launch, and nextPage moves only on success, so a failed page
        // is requested again by the next loadMore, and a failed refresh leaves paging where it was.
        val page = if (replace) 1 else nextPage
        viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            when (val result = repository.getRecords(page, PAGE_SIZE)) {
                is ApiResult.Success -> {
                    nextPage = page + 1
                    // A short page ends paging: 45 records arrive as 20, 20 and 5, setting noMore
                    // after the third. A total that is an exact multiple of 20 needs one extra
                    // empty page.
                    _uiState.update { state ->
                        state.copy(
                            records = if (replace) result.data else state.records + result.data,
                            loading = false,
                            noMore = result.data.size < PAGE_SIZE,
                        )
                    }
                }
                is ApiResult.Error -> _uiState.update { it.copy(loading = false) }
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
