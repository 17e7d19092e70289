package com.lanvavia.jinmangxingqiu.data.model

/**
 * 上报广告后的累计结果
 *
 * - [counted]：本次是否计入
 * - [goldAdded]：本次增加的黄金
 * - [totalGold]：当前累计
 * - [autoClaimGold]：本次自动领取的黄金
 */
data class PackTaskReportVo(
    val counted: Boolean = false,
    val goldAdded: Long? = null,
    val totalGold: Long? = null,
    val message: String? = null,
    val autoClaimGold: Long? = null,
)
