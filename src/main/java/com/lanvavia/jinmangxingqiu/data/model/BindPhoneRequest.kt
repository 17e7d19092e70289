/*
 * Request body pairing a phone number with its code; both are required.
 */
package com.lanvavia.jinmangxingqiu.data.model

data class BindPhoneRequest(val phone: String, val code: String)
