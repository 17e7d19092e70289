/*
 * Persists a pending invite code and a settled flag in a preferences DataStore named invite,
 * exposing both as flows that emit after each edit; no method here resets settled.
 */
package com.lanvavia.jinmangxingqiu.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

private val Context.inviteDataStore by preferencesDataStore(name = "invite")

class InviteStore(
    private val context: Context
) {
    private object Keys {
        val PENDING = stringPreferencesKey("pending_invite_code")
        val SETTLED = booleanPreferencesKey("invite_settled_v2")
    }

    // An absent code reads as an empty string.
    val pending: Flow<String> =
        context.inviteDataStore.data.map { it[Keys.PENDING].orEmpty() }

    // False until markSettled has run.
    val settled: Flow<Boolean> =
        context.inviteDataStore.data.map { it[Keys.SETTLED] ?: false }

    suspend fun savePending(code: String) {
        context.inviteDataStore.edit { it[Keys.PENDING] = code }
    }

    suspend fun clearPending() {
        // Removes the key rather than storing an empty string, though pending still emits empty
        // afterward.
        context.inviteDataStore.edit { it.remove(Keys.PENDING) }
    }

    suspend fun markSettled() {
        context.inviteDataStore.edit { it[Keys.SETTLED] = true }
    }
}
