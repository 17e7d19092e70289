/*
 * Holds the app ID, merchant ID and auth scope that both WeChat managers read.
 */
package com.lanvavia.jinmangxingqiu.wechat

object WeChatConfig {
    const val APP_ID = "YOUR_WECHAT_APP_ID"
    const val MCH_ID = "YOUR_WECHAT_MCH_ID"
    const val AUTH_SCOPE = "snsapi_userinfo"
}
