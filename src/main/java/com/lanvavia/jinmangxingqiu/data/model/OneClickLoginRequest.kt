/*
 * Carries an access token and device id; inviteCode defaults to null when omitted.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class OneClickLoginRequest(
    val accessToken: String,
    val deviceId: String,
    val inviteCode: String? = null
)
