/*
 * Clears the invite highlight 70 ms after the press, then navigates to promotion 30 ms later.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun dailyInviteFeedback(
    onNavigateToPromotion: () -> Unit,
    inviteFeedback: MutableState<Boolean>,
) {
    delay(70)
    inviteFeedback.value = false
    delay(30)
    onNavigateToPromotion()
}
