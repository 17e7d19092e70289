/*
 * Starts four loads, then suspends until its coroutine is cancelled.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import kotlinx.coroutines.awaitCancellation

        internal suspend fun loadDailyScreenAndWait(
    viewModel: DailyViewModel,
    walletViewModel: WalletViewModel,
    newbieViewModel: NewbieTaskViewModel,
) {
    viewModel.loadTasks()
    viewModel.loadInvite()
    walletViewModel.load()
    newbieViewModel.load()
    // Never returns normally; cancellation is the only way out.
    awaitCancellation()
}
