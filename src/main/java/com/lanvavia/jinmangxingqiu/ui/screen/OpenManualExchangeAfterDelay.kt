/*
 * Waits 100 ms, then runs the callback unless cancelled first.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import kotlinx.coroutines.delay

internal suspend fun openManualExchangeAfterDelay(onOpenManualExchange: () -> Unit) {
    delay(100)
    onOpenManualExchange()
}
