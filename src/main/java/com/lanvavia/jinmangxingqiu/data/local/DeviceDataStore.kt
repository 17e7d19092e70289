/*
 * Exposes a preferences DataStore named device_identity on any Context, created lazily by the
 * delegate and read by DeviceStore.
 */
package com.lanvavia.jinmangxingqiu.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.deviceDataStore: DataStore<Preferences> by preferencesDataStore(name = "device_identity")
