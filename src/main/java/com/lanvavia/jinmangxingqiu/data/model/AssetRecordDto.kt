/*
 * Holds one asset flow record; any absent field defaults to zero or an empty string.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AssetRecordDto(
    val id: Long = 0,
    val flowType: Int = 0,
    val changeNum: Long = 0,
    val changeBalance: Double = 0.0,
    val createTime: String = ""
)
