/*
 * Loads unread notifications and marks notifications read, wrapping each ApiService call in
 * apiCall with a failure message. markRead sends no notification IDs.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.NotificationDto

class NotificationRepository(private val api: ApiService) {

    suspend fun getUnread(): ApiResult<List<NotificationDto>> =
        apiCall("通知加载失败") { api.getUnreadNotifications() }

    suspend fun markRead(): ApiResult<String> =
        apiCall("操作失败") { api.markNotificationsRead() }
}
