/*
 * Carries only the identifier of the device submitted for review.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class DeviceReviewApplyRequest(
    val deviceId: String,
)
