/*
 * Carries account binding state: no phone and WeChat unbound by default.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AccountDto(
    val maskedPhone: String? = null,
    val wechatBound: Boolean = false,
)
