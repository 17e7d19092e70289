/*
 * Pairs a device identifier with the risk tags reported for it.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class DeviceRiskReportRequest(
    val deviceId: String,
    val tags: List<String>,
)
