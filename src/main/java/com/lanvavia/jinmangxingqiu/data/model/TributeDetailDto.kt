/*
 * Locked total with apprentice entries; defaults are zero and empty.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class TributeDetailDto(
    val lockedTotal: Double = 0.0,
    val apprentices: List<TributeApprenticeDto> = emptyList()
)
