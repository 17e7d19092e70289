package com.lanvavia.jinmangxingqiu.wechat

/** 微信收款开通结果：页面已确认、用户取消、或失败原因。 */
sealed class WeChatTransferAuthResult {
    object Shown : WeChatTransferAuthResult()
    object Cancelled : WeChatTransferAuthResult()
    data class Failure(val message: String) : WeChatTransferAuthResult()
}
