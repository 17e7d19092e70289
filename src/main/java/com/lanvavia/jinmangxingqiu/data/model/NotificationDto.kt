/*
 * Holds one notification; only createTime may be null, and the other fields default to zero or
 * empty.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class NotificationDto(
    val id: Long = 0L,
    val type: String = "",
    val title: String = "",
    val content: String = "",
    val bizNo: String = "",
    val createTime: String? = null
)
