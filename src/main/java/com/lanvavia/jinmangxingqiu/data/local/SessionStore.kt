/*
 * Keeps the login session in a preferences DataStore and rebuilds a UserSession each time the
 * stored data changes. It also remembers in memory why the session was last cleared. Callers clear
 * the session through logout or clearKicked, then read that cause once with consumeClearCause.
 */
package com.lanvavia.jinmangxingqiu.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.dataStore by preferencesDataStore(name = "session")

/**
 * 会话存储：token / userId / nickname / avatar。
 *
 * 封装 DataStore(Preferences)，对外暴露 Flow 便于全局观察登录态。
 */
class SessionStore(private val context: Context) {

    private object Keys {
        val TOKEN = stringPreferencesKey("token")
        val USER_ID = stringPreferencesKey("user_id")
        val NICKNAME = stringPreferencesKey("nickname")
        val AVATAR = stringPreferencesKey("avatar")
    }

    /** 登录态 Flow；缺失的字段回退为空串。 */
    val session: Flow<UserSession> = context.dataStore.data.map { prefs ->
        UserSession(
            token = prefs[Keys.TOKEN] ?: "",
            userId = prefs[Keys.USER_ID] ?: "",
            nickname = prefs[Keys.NICKNAME] ?: "",
            avatar = prefs[Keys.AVATAR] ?: ""
        )
    }

    /** 保存登录会话（一次性写入 4 项）。 */
    suspend fun save(user: UserSession) {
        context.dataStore.edit { prefs ->
            prefs[Keys.TOKEN] = user.token
            prefs[Keys.USER_ID] = user.userId
            prefs[Keys.NICKNAME] = user.nickname
            prefs[Keys.AVATAR] = user.avatar
        }
    }

    // Held only in memory, so the cause is lost if the process restarts; Volatile makes a write on
    // one thread visible to readers on others.
    @Volatile
    private var clearCause: SessionClearCause? = null

    /** 清空所有会话信息。 */
    suspend fun clear() {
        // Called directly, this leaves clearCause unchanged; only logout and clearKicked set it
        // first.
        context.dataStore.edit { it.clear() }
    }

    suspend fun logout() {
        clearCause = SessionClearCause.USER_LOGOUT
        clear()
    }

    suspend fun clearKicked() {
        clearCause = SessionClearCause.KICKED_BY_DEVICE
        clear()
    }

    // Returns the pending cause and resets it to null, so a second call right after returns null.
    fun consumeClearCause(): SessionClearCause? = clearCause.also { clearCause = null }
}
