package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the pack entry highlight 70 ms in, navigates 100 ms in.
 */
suspend fun dailyPackTaskFeedback(
    onNavigateToPackTask: () -> Unit,
    packFeedback: MutableState<Boolean>,
) {
    delay(70)
    packFeedback.value = false
    delay(30)
    onNavigateToPackTask()
}
