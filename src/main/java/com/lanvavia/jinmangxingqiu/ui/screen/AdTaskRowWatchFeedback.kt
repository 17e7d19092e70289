/*
 * Suspends to play a short press animation, clearing the caller's highlight flag before invoking
 * the action.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** 点击反馈：70ms 后复位，再等 30ms 调用 onWatch */
suspend fun adTaskRowWatchFeedback(
    onWatch: () -> Unit,
    isClickFeedback: MutableState<Boolean>,
) {
    delay(70)
    isClickFeedback.value = false
    delay(30)
    onWatch()
}
