/*
 * phone, code and deviceId are required; inviteCode may be omitted and then stays null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class LoginRequest(
    val phone: String,
    val code: String,
    val deviceId: String,
    val inviteCode: String? = null
)
