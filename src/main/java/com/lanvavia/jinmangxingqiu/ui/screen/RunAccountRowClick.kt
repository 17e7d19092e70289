package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * 行点击反馈：延迟 70ms 后清除点击反馈状态，再延迟 30ms 后调用 onClick，整个序列约 100ms。
 */
internal suspend fun runAccountRowClick(
    onClick: () -> Unit,
    clickFeedback: MutableState<Boolean>
) {
    // Cancellation in either delay skips onClick; in the first, feedback stays true.
    delay(70L)
    clickFeedback.value = false
    delay(30L)
    onClick()
}
