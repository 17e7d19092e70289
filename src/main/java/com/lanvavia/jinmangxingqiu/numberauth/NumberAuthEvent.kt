/*
 * Outcomes of the one-click login auth page: a token, a switch to another login, a cancel, or a
 * failure message.
 */
package com.lanvavia.jinmangxingqiu.numberauth

/** 号码认证事件处理的外部事件 */
sealed interface NumberAuthEvent {
    data class TokenReady(val accessToken: String) : NumberAuthEvent
    data object Switched : NumberAuthEvent
    data object Cancelled : NumberAuthEvent
    data class Failure(val message: String) : NumberAuthEvent
}
