/*
 * Carries one interstitial reward request; only taskId has no default.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AdInterstitialRewardRequest(
    val taskId: Long,
    val showId: String? = null,
    val ecpm: Double? = null,
    val currency: String? = null,
    val trigger: String = "close",
)
