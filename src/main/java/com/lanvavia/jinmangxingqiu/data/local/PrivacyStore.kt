/*
 * Stores whether the privacy policy was accepted as one boolean in its own preferences DataStore,
 * readable as a Flow or by a one-shot suspend read.
 */
package com.lanvavia.jinmangxingqiu.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

private val Context.privacyDataStore by preferencesDataStore(name = "privacy")

/** 隐私政策同意状态。 */
class PrivacyStore(private val context: Context) {
    private object Keys {
        val AGREED = booleanPreferencesKey("agreed")
    }

    // Emits false until a value has been written, so a fresh install counts as not agreed.
    val agreed: Flow<Boolean> = context.privacyDataStore.data.map { it[Keys.AGREED] ?: false }

    suspend fun isAgreed(): Boolean = agreed.first()

    suspend fun setAgreed(value: Boolean) {
        context.privacyDataStore.edit { it[Keys.AGREED] = value }
    }
}
