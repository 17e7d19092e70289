/*
 * Wraps the session store's logout in one suspend call for screen code to launch.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.local.SessionStore

internal suspend fun logoutSession(sessionStore: SessionStore) {
    sessionStore.logout()
}
