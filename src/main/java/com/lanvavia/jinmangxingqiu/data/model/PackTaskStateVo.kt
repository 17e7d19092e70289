package com.lanvavia.jinmangxingqiu.data.model

/**
 * 打包赚钱任务状态 VO
 *
 * 字段：
 * - [goldNum]：当前累计黄金
 * - [claimThreshold]：达到此黄金值可领取
 * - [claimable]：是否可领
 * - [autoClaimedGold]：本次自动领取的黄金数
 * - [idlePauseSeconds]：空闲暂停秒数
 */
data class PackTaskStateVo(
    val goldNum: Long = 0,
    val claimThreshold: Long = 0,
    val claimable: Boolean = false,
    val autoClaimedGold: Long? = null,
    val idlePauseSeconds: Long = 60,
)
