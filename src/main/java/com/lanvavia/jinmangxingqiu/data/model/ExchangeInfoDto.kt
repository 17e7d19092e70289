/*
 * Holds the exchange figures: gold amount, rate, fee rate and minimum gold, each zero unless
 * supplied.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ExchangeInfoDto(
    val goldNum: Long = 0,
    val rate: Double = 0.0,
    val feeRate: Double = 0.0,
    val minGold: Long = 0,
)
