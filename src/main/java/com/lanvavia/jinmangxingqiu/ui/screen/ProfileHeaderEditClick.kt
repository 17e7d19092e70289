/*
 * Plays a short click-feedback sequence and then opens profile editing: it waits 70 ms, clears the
 * feedback flag, then waits 30 ms more.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun profileHeaderEditClick(
    onEditProfile: () -> Unit,
    clickFeedback: MutableState<Boolean>
) {
    delay(70)
    clickFeedback.value = false
    delay(30)
    // The edit callback runs about 100 ms after the call starts, and only after the feedback flag
    // is false.
    onEditProfile()
}
