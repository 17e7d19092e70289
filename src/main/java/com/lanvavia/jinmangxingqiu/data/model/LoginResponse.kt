/*
 * Holds the fields returned after login; only phone may be null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class LoginResponse(
    val token: String,
    val userId: Long,
    val phone: String?,
    val nickname: String,
    val avatar: String
)
