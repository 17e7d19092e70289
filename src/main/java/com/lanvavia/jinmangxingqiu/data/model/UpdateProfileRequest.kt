/*
 * Nickname and avatar to update; both required, non-null strings.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class UpdateProfileRequest(
    val nickname: String,
    val avatar: String
)
