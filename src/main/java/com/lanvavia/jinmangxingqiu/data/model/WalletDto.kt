/*
 * Wallet figures: gold counts are Long, other amounts Double, all defaulting zero.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WalletDto(
    val goldNum: Long = 0,
    val balance: Double = 0.0,
    // 锁定收益
    val lockedBalance: Double = 0.0,
    // 总提现
    val totalWithdraw: Double = 0.0,
    val totalGoldIncome: Long = 0
)
