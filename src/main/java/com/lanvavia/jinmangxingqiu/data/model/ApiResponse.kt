package com.lanvavia.jinmangxingqiu.data.model

/** 后端统一响应外层。 */
data class ApiResponse<T>(val code: Int, val msg: String?, val data: T?)
