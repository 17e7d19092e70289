package com.lanvavia.jinmangxingqiu

/**
 * 风控巡检间隔：5分钟
 */
internal const val RISK_PATROL_INTERVAL_MS: Long = 5 * 60 * 1000L
