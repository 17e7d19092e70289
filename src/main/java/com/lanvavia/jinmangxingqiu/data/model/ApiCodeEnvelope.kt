package com.lanvavia.jinmangxingqiu.data.model

/** 只读取统一响应码。 */
data class ApiCodeEnvelope(val code: Int? = null)
