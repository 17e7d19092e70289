/*
 * Records why SessionStore wiped the session: user logout or device kick.
 */
package com.lanvavia.jinmangxingqiu.data.local

enum class SessionClearCause {
    USER_LOGOUT,
    KICKED_BY_DEVICE
}
