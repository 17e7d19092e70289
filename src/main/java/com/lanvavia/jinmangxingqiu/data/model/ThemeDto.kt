/*
 * Theme record; coverImage and highestScore default to empty and zero when omitted.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ThemeDto(
    val themeId: Long,
    val topicKey: String,
    val topTitle: String,
    val bottomTitle: String,
    val coverImage: String = "",
    val sortOrder: Int,
    val dailyCardLimit: Int,
    val highestScore: Int = 0
)
