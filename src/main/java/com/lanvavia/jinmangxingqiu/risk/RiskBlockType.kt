package com.lanvavia.jinmangxingqiu.risk

/** 风控阻断原因。 */
enum class RiskBlockType {
    /**
     * Adding an entry means updating every exhaustive when over this type.
     */
    ADB_ENABLED,        // ADB 调试开启
    DEVICE_BLACKLISTED  // 设备被拉黑
}
