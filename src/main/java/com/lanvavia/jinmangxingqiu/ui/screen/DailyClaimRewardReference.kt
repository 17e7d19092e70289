package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * Function object passing the claimed amount unchanged to viewModel.claimReward.
 */
class DailyClaimRewardReference(
    private val viewModel: DailyViewModel,
) : (Int) -> Unit {
    override fun invoke(claimedAmount: Int) {
        viewModel.claimReward(claimedAmount)
    }
}
