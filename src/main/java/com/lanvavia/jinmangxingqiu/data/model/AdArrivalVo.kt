/*
 * Reports an ad arrival; rewardGold is nullable, so it can be absent.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AdArrivalVo(
    val arrived: Boolean = false,
    val rewardGold: Long? = null,
)
