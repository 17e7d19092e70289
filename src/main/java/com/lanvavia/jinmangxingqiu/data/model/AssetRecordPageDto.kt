/*
 * Holds one page of asset records plus a gold income total, both defaulting to empty or zero.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class AssetRecordPageDto(
    val records: List<AssetRecordDto> = emptyList(),
    val goldIncomeSummary: Long = 0L,
)
