/*
 * Carries only the identifier of the device to be checked.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class DeviceCheckRequest(
    val deviceId: String,
)
