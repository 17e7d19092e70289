/*
 * Describes one withdrawal order; failReason and createTime are nullable, and the other fields
 * default to empty or zero.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WithdrawOrderDto(
    val orderNo: String = "",
    val amount: Double = 0.0,
    val status: Int = 0,
    val statusText: String = "",
    val failReason: String? = null,
    val createTime: String? = null,
)
