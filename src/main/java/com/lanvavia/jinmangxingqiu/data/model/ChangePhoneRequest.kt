/*
 * Request body carrying the old and new phone numbers, each paired with its own code.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class ChangePhoneRequest(
    val oldPhone: String,
    val oldCode: String,
    val newPhone: String,
    val newCode: String,
)
