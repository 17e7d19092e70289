package com.lanvavia.jinmangxingqiu.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthManager

/**
 * 微信回调入口：WeChat opens this activity (by its fixed name) with its reply; the reply goes to
 * [WeChatAuthManager.handleIntent] and the activity closes at once.
 */
class WXEntryActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WeChatAuthManager.handleIntent(this, intent)
        finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        WeChatAuthManager.handleIntent(this, intent)
        finish()
    }
}
