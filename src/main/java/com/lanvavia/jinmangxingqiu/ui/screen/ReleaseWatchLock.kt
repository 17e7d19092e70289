package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/** 释放观看锁：取消超时兜底任务并清除正在观看的任务 ID，任意任务可再次点击观看。 */
internal fun releaseWatchLock(
    watchLockTimeoutJob: MutableState<Job?>,
    watchingTaskId: MutableState<Long?>,
) {
    watchLockTimeoutJob.value?.cancel()
    watchLockTimeoutJob.value = null
    watchingTaskId.value = null
}
