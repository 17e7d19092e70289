package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

        @Composable
        internal fun LazyItemScope.InviteRewardPacketItem(
    items: List<RewardPacketUi>,
    index: Int,
    scale: Float,
    viewModel: DailyViewModel,
) {
    val ui = items[index]
    // Remembered per viewModel, so recompositions pass the same adapter instance instead of a new
    // one.
    val onOpen = remember(viewModel) { DailyClaimRewardReference(viewModel) }
    InviteRewardPacket(ui, scale, onOpen)
}
