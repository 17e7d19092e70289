/*
 * Lists the two promotion systems, mentor and referral, each with its Chinese label text.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

internal enum class PromotionTab(val label: String) {
    MENTOR("师徒系统"),
    REFERRAL("拉新系统")
}
