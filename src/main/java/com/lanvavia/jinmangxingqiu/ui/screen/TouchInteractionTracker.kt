/*
 * Listens in the Initial pass, before child handlers see events, and only records the time without
 * consuming, so IdleReportJob can tell whether the user touched recently.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.atomic.AtomicLong

/** 在 Initial 阶段记录每次触摸的时间。 */
internal fun trackInteraction(lastInteractionAt: AtomicLong): suspend PointerInputScope.() -> Unit = {
    awaitPointerEventScope {
        while (true) {
            awaitPointerEvent(PointerEventPass.Initial)
            lastInteractionAt.set(System.currentTimeMillis())
        }
    }
}
