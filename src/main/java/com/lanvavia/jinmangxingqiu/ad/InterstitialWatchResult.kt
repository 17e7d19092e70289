package com.lanvavia.jinmangxingqiu.ad

/**
 * 插屏广告观看结果
 */
data class InterstitialWatchResult(
    val showId: String?,
    val ecpm: Double?,
    val currency: String?,
    val trigger: String
)
