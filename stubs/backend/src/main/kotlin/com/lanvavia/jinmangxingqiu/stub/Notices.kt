// Stand-in for the app's backend (not the real server): the user's notices, unread list and mark-read.
package com.lanvavia.jinmangxingqiu.stub

internal fun BackendStub.noticeRoutes() {
    route("GET", "api/user/notifications/unread") { r ->
        r.me.notices.filter { !it.read }.map { noticeJson(it) }
    }

    route("POST", "api/user/notifications/read") { r ->
        val unread = r.me.notices.filter { !it.read }
        unread.forEach { it.read = true }
        "已读${unread.size}条"
    }
}
