/*
 * Holds the outcome of an exchange; every field defaults to zero when omitted from the
 * constructor.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ManualExchangeResultDto(
    val goldAmount: Long = 0,
    val rate: Double = 0.0,
    val feeRate: Double = 0.0,
    val feeCash: Double = 0.0,
    val cashAmount: Double = 0.0,
    val balanceAfter: Double = 0.0
)
