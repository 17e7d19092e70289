/*
 * Carries a nickname and avatar as an immutable data class with defaults, so either field can be
 * omitted.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ProfileDto(
    val nickname: String = "",
    val avatar: String = "",
)
