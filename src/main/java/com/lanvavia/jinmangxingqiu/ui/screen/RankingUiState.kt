/*
 * Immutable ranking-screen snapshot; its defaults give an empty, not-loading, error-free state
 * that is used before the first load.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.model.RankingDto

data class RankingUiState(
    val topicKey: String = "",
    val today: RankingDto? = null,
    val week: RankingDto? = null,
    val remainingCards: Int = 0,
    val topTitle: String = "",
    val bottomTitle: String = "",
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
)
