package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 资产流水列表 ViewModel。分页加载，"加载更多"以 append 方式追加下页，
 * 返回条数不足一页时停止。
 */
class AssetRecordViewModel(
    private val repository: WalletRepository,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AssetRecordUiState())
    val uiState: StateFlow<AssetRecordUiState> = _uiState.asStateFlow()

    private var nextPage = 1
    private var scope: String? = null
    private var loadJob: Job? = null

    fun load(scope: String?) {
        // Only a repeat call for the same scope while it is loading is skipped; another scope
        // starts a reload.
        if (_uiState.value.loading && scope == this.scope) return
        this.scope = scope
        loadPage(reset = true)
    }

    fun loadMore() {
        if (_uiState.value.loading || _uiState.value.noMore) return
        loadPage(reset = false)
    }

    /** 切换日期筛选：与当前日期相同时不处理，否则清空列表并从第一页重新加载。 */
    fun selectDate(date: String?) {
        if (date == _uiState.value.selectedDate) return
        nextPage = 1
        _uiState.update { it.copy(selectedDate = date, records = emptyList(), noMore = false) }
        loadPage(reset = true)
    }

    private fun loadPage(reset: Boolean) {
        // Page, date and scope are read before launching, so the request uses the values at call
        // time. A reset asks for page 1 and cancels the load still in flight, so an older page can
        // no longer land in the new list; nextPage moves only once a page has arrived.
        val page = if (reset) 1 else nextPage
        val date = _uiState.value.selectedDate
        val scope = scope
        if (reset) loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _uiState.update { it.copy(loading = true) }
            when (val result = repository.getRecords(page, PAGE_SIZE, date, date, scope)) {
                is ApiResult.Success -> {
                    // Advances only on success, so after an error loadMore asks for the same page
                    // again.
                    nextPage = page + 1
                    // A full page of 20 leaves noMore false, and 13 records set it. Reset replaces
                    // the list; otherwise the page is appended.
                    _uiState.update { cur ->
                        cur.copy(
                            records = if (reset) result.data.records else cur.records + result.data.records,
                            loading = false,
                            noMore = result.data.records.size < PAGE_SIZE,
                            goldIncomeSummary = result.data.goldIncomeSummary,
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
