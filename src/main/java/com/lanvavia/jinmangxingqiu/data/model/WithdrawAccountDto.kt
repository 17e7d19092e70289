/*
 * Carries withdrawal account binding and auth state; built with no arguments, every flag is false
 * and the texts are empty or null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WithdrawAccountDto(
    val bound: Boolean = false,
    val wechatBound: Boolean = false,
    val phoneBound: Boolean = false,
    val authState: Int = 0,
    val authStateText: String = "",
    val packageInfo: String? = null,
)
