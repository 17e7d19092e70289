/*
 * Carries only the tierIndex that selects which reward tier to claim.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class InviteRewardClaimRequest(
    val tierIndex: Int
)
