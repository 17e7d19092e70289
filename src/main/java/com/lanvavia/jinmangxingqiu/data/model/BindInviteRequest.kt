/*
 * Request body carrying the single invite code to bind, which has no default.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class BindInviteRequest(val inviteCode: String)
