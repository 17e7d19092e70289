/*
 * Requires code and deviceId; inviteCode, phone and phoneCode default null.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class WechatLoginRequest(
    val code: String,
    val deviceId: String,
    val inviteCode: String? = null,
    val phone: String? = null,
    val phoneCode: String? = null
)
