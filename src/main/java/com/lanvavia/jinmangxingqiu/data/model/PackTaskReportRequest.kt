package com.lanvavia.jinmangxingqiu.data.model

/**
 * 上报广告展示
 *
 * - [showId]：展示标识
 * - 可选：[ecpm] / [currency]
 */
data class PackTaskReportRequest(
    val showId: String? = null,
    val ecpm: Double? = null,
    val currency: String? = null,
)
