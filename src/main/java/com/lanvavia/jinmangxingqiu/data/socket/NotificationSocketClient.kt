/*
 * Keeps at most one notification WebSocket open and follows the session token. start launches one
 * collector on an IO scope. For each distinct token, the collector closes the previous socket and
 * opens a new one only when the token is non-blank. Each incoming text frame is parsed into
 * NotificationDto and pushed into a buffered shared flow that UI code collects.
 */
package com.lanvavia.jinmangxingqiu.data.socket

import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.model.NotificationDto
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 通知推送长连接：有登录 token 时连接 `<BASE_URL>ws/notifications`，收到的每条文本消息是一条
 * NotificationDto 的 JSON，经 [notices] 交给通知弹窗。token 变化时重连，登出时断开。
 * 共用全局 OkHttpClient，鉴权头由其拦截器附加。
 */
class NotificationSocketClient(
    private val client: OkHttpClient,
    private val sessionStore: SessionStore,
    private val moshi: Moshi,
    baseUrl: String,
) {
    private val url = baseUrl.replaceFirst("http", "ws") + "ws/notifications"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * tryEmit never suspends the socket thread. A notice is lost when the 16 extra slots are full,
     * or when nothing is collecting, because there is no replay.
     */
    private val _notices = MutableSharedFlow<NotificationDto>(extraBufferCapacity = 16)
    val notices: SharedFlow<NotificationDto> = _notices.asSharedFlow()

    private var socket: WebSocket? = null
    /**
     * Set once by start and never reset here, so a second start call cannot add a second
     * collector.
     */
    private var started = false

    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Malformed JSON, or a parse that yields null, is dropped without breaking the
            // listener.
            runCatching { moshi.adapter(NotificationDto::class.java).fromJson(text) }
                .getOrNull()?.let { _notices.tryEmit(it) }
        }
    }

    /** 只需调用一次；连接在后台建立，不阻塞调用线程。 */
    fun start() {
        if (started) return
        started = true
        scope.launch {
            // distinctUntilChanged stops a re-emitted session with the same token from tearing
            // down a working socket.
            sessionStore.session.map { it.token }.distinctUntilChanged().collect { token ->
                socket?.close(1000, null)
                // A blank token, such as after logout, leaves socket null, so nothing reconnects
                // until a new non-blank token arrives.
                socket = if (token.isBlank()) null else client.newWebSocket(Request.Builder().url(url).build(), listener)
            }
        }
    }
}
