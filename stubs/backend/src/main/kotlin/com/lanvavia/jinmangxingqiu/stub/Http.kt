// Stand-in for the app's backend (not the real server): request helpers, routes and the JSON envelope.
package com.lanvavia.jinmangxingqiu.stub

import com.squareup.moshi.Moshi
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A business failure: answered as HTTP 200 with this code and message in the envelope. */
internal class ApiError(val code: Int, message: String) : RuntimeException(message)

internal fun fail(message: String, code: Int = CODE_BAD_REQUEST): Nothing = throw ApiError(code, message)

internal const val CODE_OK = 200
internal const val CODE_BAD_REQUEST = 400
internal const val CODE_UNAUTHORIZED = 401
internal const val CODE_NOT_FOUND = 404
internal const val CODE_WECHAT_NEEDS_PHONE = 4031
internal const val CODE_WECHAT_NOT_BOUND = 4001
internal const val CODE_OUT_OF_CARDS = 10001

internal enum class Auth { NONE, OPTIONAL, REQUIRED }

internal class Route(
    val method: String,
    val path: String,
    val auth: Auth,
    val handle: (Req) -> Any,
)

internal class Req(
    val raw: RecordedRequest,
    val url: HttpUrl,
    val json: Map<String, Any?>,
    val user: User?,
) {
    val me: User get() = user ?: fail("请先登录", CODE_UNAUTHORIZED)

    fun query(name: String): String? = url.queryParameter(name)

    fun queryInt(name: String, default: Int): Int {
        val v = query(name)?.takeIf { it.isNotBlank() } ?: return default
        return v.toIntOrNull() ?: fail("参数 $name 格式不正确")
    }

    fun str(name: String): String? = when (val v = json[name]) {
        null -> null
        is String -> v
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        else -> v.toString()
    }

    fun need(name: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: fail("缺少参数 $name")

    fun num(name: String): Double? = when (val v = json[name]) {
        is Double -> v
        is String -> v.toDoubleOrNull()
        else -> null
    }

    fun needLong(name: String): Long = num(name)?.toLong() ?: fail("缺少参数 $name")
}

internal object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java).serializeNulls()

    @Suppress("UNCHECKED_CAST")
    fun parseObject(text: String): Map<String, Any?> {
        if (text.isBlank()) return emptyMap()
        return try {
            adapter.fromJson(text) as? Map<String, Any?>
        } catch (e: Exception) {
            null
        } ?: fail("请求格式错误")
    }

    fun write(value: Any?): String = adapter.toJson(value)
}

internal fun envelope(code: Int, msg: String, data: Any?, httpStatus: Int = 200): MockResponse =
    MockResponse()
        .setResponseCode(httpStatus)
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(Json.write(mapOf("code" to code, "msg" to msg, "data" to data)))

internal val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

internal fun LocalDateTime.text(): String = format(TIME_FORMAT)

/** Parses a yyyy-MM-dd query value; blank or absent means unbounded (null). */
internal fun parseDate(value: String?): LocalDate? {
    if (value.isNullOrBlank()) return null
    return try {
        LocalDate.parse(value.trim())
    } catch (e: Exception) {
        fail("日期格式不正确")
    }
}

internal fun yuan(cents: Long): Double = cents / 100.0

internal fun cents(yuan: Double): Long = Math.round(yuan * 100.0)

internal fun mask(phone: String?): String? =
    phone?.let { if (it.length == 11) it.take(3) + "****" + it.takeLast(4) else it }

internal fun <T> List<T>.page(page: Int, size: Int): List<T> {
    if (page < 1 || size < 1) return emptyList()
    val from = (page - 1).toLong() * size
    if (from >= this.size) return emptyList()
    return subList(from.toInt(), minOf(this.size, from.toInt() + size))
}
