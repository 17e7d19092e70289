/*
 * Builds the row renderer for the team-member lazy list. For each index it reads that member from
 * items and draws it with TeamMemberRow.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import com.lanvavia.jinmangxingqiu.data.model.PromTeamMemberDto

internal fun promotionMineTabItemContent(
    items: List<PromTeamMemberDto>,
    state: PromotionUiState,
    fontFamily: FontFamily,
    scale: Float
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val dto = items[index]
    TeamMemberRow(dto, index == state.teamMembers.lastIndex, fontFamily, scale)
}
