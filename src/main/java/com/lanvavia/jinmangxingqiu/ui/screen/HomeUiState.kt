/*
 * Home screen state: the loaded themes, a loading flag and an optional error text.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.ThemeDto

data class HomeUiState(
    val themes: List<ThemeDto> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null
)
