/*
 * Carries a single withdrawal amount as a Double, with no default value.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WithdrawApplyRequest(val amount: Double)
