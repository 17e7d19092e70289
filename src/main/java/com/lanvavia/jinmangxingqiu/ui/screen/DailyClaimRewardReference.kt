package com.lanvavia.jinmangxingqiu.ui.screen

/**
 * Function object passing the tier index unchanged to viewModel.claimReward.
 */
class DailyClaimRewardReference(
    private val viewModel: DailyViewModel,
) : (Int) -> Unit {
    override fun invoke(tierIndex: Int) {
        viewModel.claimReward(tierIndex)
    }
}
