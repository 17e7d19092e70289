package com.lanvavia.jinmangxingqiu.data.model

/** 应用版本信息 DTO */
data class AppVersionDto(
    val latestVersionCode: Int = 0,
    val minVersionCode: Int = 0,
    val forceUpdate: Boolean = false,
    val updateLog: String = "",
    val updateUrl: String = "",
    val helpText: String = "",
)
