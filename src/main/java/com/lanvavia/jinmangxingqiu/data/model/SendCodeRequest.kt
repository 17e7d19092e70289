/*
 * Wraps one non-null phone string for a send-code request.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class SendCodeRequest(
    val phone: String
)
