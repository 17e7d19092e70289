package com.lanvavia.jinmangxingqiu.data.model

/**
 * 打包赚钱黄金领取结果。
 */
data class PackTaskClaimVo(
    val rewarded: Boolean = false,
    val goldAdded: Long? = null,
    val message: String? = null,
)
