/*
 * Feeds a popup that shows one notification at a time from two sources: the unread list, fetched
 * once, and notices pushed over the socket. Both sources go through enqueue, which drops ids
 * already seen and fills the on-screen slot only when it is empty. confirm moves on to the next
 * queued notice and tells the server to mark notices read. All state is touched from coroutines in
 * viewModelScope, which run on the main dispatcher, so the queue and the id set are not shared
 * across threads.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanvavia.jinmangxingqiu.data.model.NotificationDto
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.NotificationRepository
import com.lanvavia.jinmangxingqiu.data.socket.NotificationSocketClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 通知弹窗：未读通知（首次进入主页拉取一次）与长连接实时推送排队，逐条展示；
 * [notice] 为 null 时不弹窗，[confirm] 标记已读并展示下一条。
 */
class NotificationViewModel(
    private val repository: NotificationRepository,
    socketClient: NotificationSocketClient,
) : ViewModel() {
    private val _notice = MutableStateFlow<NotificationDto?>(null)
    val notice: StateFlow<NotificationDto?> = _notice.asStateFlow()

    /**
     * Notices waiting behind the one currently held in _notice.
     */
    private val queue = ArrayDeque<NotificationDto>()
    /**
     * Every id ever enqueued; it is never cleared, so a notice is shown at most once per
     * ViewModel.
     */
    private val seenIds = mutableSetOf<Long>()
    /**
     * Set before the fetch is launched, so a second loadOnce during the fetch returns at once.
     */
    private var loaded = false

    init {
        // The collection lasts for the ViewModel's life and is cancelled together with
        // viewModelScope.
        viewModelScope.launch { socketClient.notices.collect { enqueue(listOf(it)) } }
    }

    fun loadOnce() {
        if (loaded) return
        loaded = true
        viewModelScope.launch {
            val result = repository.getUnread()
            // An error result is dropped; loaded stays true, so this ViewModel never retries the
            // fetch.
            if (result is ApiResult.Success) enqueue(result.data)
        }
    }

    fun confirm() {
        // An empty queue yields null, which hides the popup.
        _notice.value = queue.removeFirstOrNull()
        // markRead takes no id, and its result is ignored.
        viewModelScope.launch { repository.markRead() }
    }

    // A pushed notice is also in the unread list until marked read, so ids already seen are skipped.
    private fun enqueue(notices: List<NotificationDto>) {
        // Set.add returns false for a duplicate id, so filter keeps only first sightings, in
        // arrival order.
        notices.filter { seenIds.add(it.id) }.forEach(queue::addLast)
        // Only an empty slot is filled; a notice already on screen stays until confirm.
        if (_notice.value == null) _notice.value = queue.removeFirstOrNull()
    }
}
