package com.lanvavia.jinmangxingqiu.data.model

/**
 * 广告来源过滤配置。
 *
 * 字段：
 * - `sources`：来源名称列表。
 */
data class PackTaskFilterVo(
    val sources: List<String> = emptyList(),
)
