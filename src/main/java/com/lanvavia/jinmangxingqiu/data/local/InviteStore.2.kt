package com.lanvavia.jinmangxingqiu.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Separate "invite" file; each DataStore file name must have only one instance per process.
 */
private val Context.inviteDataStore by preferencesDataStore(name = "invite")
