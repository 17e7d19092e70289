package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the watch button highlight 70 ms in, navigates 100 ms in.
 */
suspend fun dailyPackTaskFeedback(
    onNavigateToPackTask: () -> Unit,
    watchButtonFeedback: MutableState<Boolean>,
) {
    delay(70)
    watchButtonFeedback.value = false
    delay(30)
    onNavigateToPackTask()
}
