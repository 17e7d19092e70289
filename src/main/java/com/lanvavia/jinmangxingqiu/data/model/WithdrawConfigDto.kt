/*
 * Holds withdrawal settings; built with no arguments, it is disabled, unbound, has no amounts or
 * rules, and its autoPassAmount is 5.0.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WithdrawConfigDto(
    val amounts: List<Double> = emptyList(),
    val autoPassAmount: Double = 5.0,
    val accountBound: Boolean = false,
    val enabled: Boolean = false,
    val rules: List<String> = emptyList(),
)
