package com.lanvavia.jinmangxingqiu.wechat

/** 微信授权结果：拿到 code、用户取消、或失败原因。 */
sealed class WeChatAuthResult {
    data class Success(val code: String) : WeChatAuthResult()
    object Cancelled : WeChatAuthResult()
    data class Failure(val message: String) : WeChatAuthResult()
}
