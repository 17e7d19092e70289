/*
 * Lists the two top tabs, own team and invite friends, each carrying its Chinese label text.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

internal enum class PromotionTopTab(val label: String) {
    MINE("我的团队"),
    INVITE("邀请好友")
}
