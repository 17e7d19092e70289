package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

        @Composable
        internal fun LazyItemScope.InviteRewardPacketItem(
    items: List<RewardPacketUi>,
    index: Int,
    density: Float,
    viewModel: DailyViewModel,
) {
    val ui = items[index]
    // Remembered per viewModel, so recompositions pass the same callback instance instead of a new
    // bound reference.
    val onOpen = remember(viewModel) { viewModel::claimInviteReward }
    InviteRewardPacket(ui, density, onOpen)
}
