/*
 * Holds a device blacklist check, with the device read as not blocked unless supplied.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class DeviceBlacklistCheckVo(
    val blocked: Boolean = false,
)
