/*
 * Wraps one Retrofit call and turns every outcome into an ApiResult. Callers then branch on
 * Success or Error instead of reading HTTP status, body code and data themselves.
 */
package com.lanvavia.jinmangxingqiu.data.repository

import com.lanvavia.jinmangxingqiu.data.model.ApiResponse
import kotlin.coroutines.cancellation.CancellationException
import retrofit2.Response

// Runs the request and maps HTTP status, body code (200 = ok) and data into an ApiResult.
suspend fun <T> apiCall(
    fallbackMessage: String,
    block: suspend () -> Response<ApiResponse<T>>,
): ApiResult<T> = try {
    val response = block()
    val body = response.body()
    if (!response.isSuccessful) {
        ApiResult.Error(body?.msg ?: fallbackMessage, body?.code)
    } else {
        when {
            body == null -> ApiResult.Error(fallbackMessage)
            // A 2xx response can still carry a non-200 business code. The server's message and
            // code are passed through, so code 401 with a msg becomes Error(msg, 401).
            body.code != 200 -> ApiResult.Error(body.msg ?: fallbackMessage, body.code)
            // A body with code 200 but null data still yields Error, without a code.
            body.data != null -> ApiResult.Success(body.data)
            else -> ApiResult.Error(body.msg ?: fallbackMessage)
        }
    }
} catch (e: CancellationException) {
    // A cancelled caller stops here instead of going on with a network error.
    throw e
} catch (e: Exception) {
    // Any other thrown exception becomes this fixed message, with no code.
    ApiResult.Error("网络异常，请稍后重试")
}
