/*
 * Result of an interstitial reward: rewarded defaults to false, goldAdded and message are
 * optional.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AdInterstitialRewardVo(
    val rewarded: Boolean = false,
    val goldAdded: Long? = null,
    val message: String? = null,
)
