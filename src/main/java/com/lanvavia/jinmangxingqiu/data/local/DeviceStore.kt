/*
 * Supplies a persistent device id: the first call stores the Android ID, or a random UUID when
 * that is unavailable, and later calls return the stored value.
 */
package com.lanvavia.jinmangxingqiu.data.local

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import java.util.UUID

class DeviceStore(
    private val context: Context
) {
    private val key = stringPreferencesKey("device_id")

    suspend fun deviceId(): String {
        val current = context.deviceDataStore.data.first()[key]
        if (!current.isNullOrBlank()) return current

        // Re-checked inside the edit so a concurrently stored id is kept.
        val updated = context.deviceDataStore.edit { preferences ->
            if (preferences[key].isNullOrBlank()) {
                // A blank stored value also counts as missing, so it gets replaced here.
                preferences[key] = androidId() ?: UUID.randomUUID().toString()
            }
        }
        // These preferences come back from edit, holding whichever id the store kept.
        return updated[key].orEmpty()
    }

    @SuppressLint("HardwareIds")
    private fun androidId(): String? {
        // Any exception becomes null, which leads to the UUID fallback.
        return runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
