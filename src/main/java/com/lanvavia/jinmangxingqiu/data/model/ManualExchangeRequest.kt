/*
 * Carries a gold amount to exchange, with a requestId that may be null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ManualExchangeRequest(
    val goldAmount: Long,
    val requestId: String?
)
