// Stand-in for the app's backend (not the real server): the server, its dispatcher and shared state.
package com.lanvavia.jinmangxingqiu.stub

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.time.Clock
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.random.Random

/**
 * In-memory stand-in for the app's backend: every endpoint of the app's ApiService, plus the
 * notification WebSocket at `ws/notifications`. State changes only through requests (and
 * [queueNotice]); nothing is preloaded but the fixed rules in State.kt.
 *
 * @param deviceBlacklist device ids that `api/device/check_blacklist` reports as blocked.
 * @param latestVersion what `api/app/version` announces; null = no update (latestVersionCode 0).
 * @param packFilterSources ad source ids `api/task/ad/pack/filter` names.
 * @param clock time source for dates, daily limits, cooldowns and code expiry.
 * @param phonelessWechatIds WeChat auth codes of accounts opened before a phone was required: their
 *   first WeChat login makes an account with no phone instead of answering 4031.
 */
class BackendStub @JvmOverloads constructor(
    deviceBlacklist: Collection<String> = emptySet(),
    val latestVersion: LatestVersion? = null,
    packFilterSources: List<String> = emptyList(),
    internal val clock: Clock = Clock.systemDefaultZone(),
    phonelessWechatIds: Collection<String> = emptySet(),
) {
    internal val phonelessWechat: Set<String> = phonelessWechatIds.toSet()
    internal val lock = Any()
    internal val blacklist: Set<String> = deviceBlacklist.toSet()
    internal val packFilter: List<String> = packFilterSources.toList()
    private val server = MockWebServer()
    private val routes = mutableMapOf<String, Route>()

    internal val users = linkedMapOf<Long, User>()
    internal val byPhone = mutableMapOf<String, Long>()
    internal val byWechat = mutableMapOf<String, Long>()
    internal val byInviteCode = mutableMapOf<String, Long>()
    internal val tokens = mutableMapOf<String, Long>()
    internal val kickedTokens = mutableSetOf<String>()
    internal val smsCodes = mutableMapOf<String, SmsCode>()
    internal val sessions = mutableMapOf<String, QuizSession>()
    internal val scores = mutableListOf<ScoreEntry>()
    internal val avatars = mutableMapOf<String, Pair<String, ByteArray>>()
    internal val risks = mutableListOf<RiskReport>()
    internal val reviews = mutableListOf<ReviewRequest>()
    private val sockets = mutableMapOf<WebSocket, String>()
    private var nextUserId = FIRST_USER_ID
    private var nextId = 1L
    internal val random = Random.Default

    /** Root URL of the running server, ending in "/" (empty before [start]). */
    @Volatile
    var baseUrl: String = ""
        private set

    init {
        accountRoutes()
        walletRoutes()
        inviteRoutes()
        quizRoutes()
        taskRoutes()
        noticeRoutes()
    }

    /** Starts listening on 127.0.0.1 at [port] (0 = any free port). */
    @JvmOverloads
    fun start(port: Int = 0): BackendStub {
        serverLog.level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        baseUrl = "http://127.0.0.1:${server.port}/"
        return this
    }

    fun shutdown() {
        synchronized(lock) {
            sockets.keys.toList().forEach { it.close(1001, "server shutdown") }
            sockets.clear()
        }
        server.shutdown()
    }

    /** The last SMS code sent to [phone], as printed on the output; null when none was sent. */
    fun sentCode(phone: String): String? = synchronized(lock) { smsCodes[phone]?.code }

    /**
     * Queues a notice for the user with that phone (or, failing that, that user id). It joins the
     * user's unread list and is pushed over each socket the user has open. Returns the notice id.
     */
    @JvmOverloads
    fun queueNotice(userIdOrPhone: String, title: String, content: String, type: String = "system", bizNo: String = ""): Long =
        synchronized(lock) {
            val user = byPhone[userIdOrPhone]?.let { users[it] }
                ?: userIdOrPhone.toLongOrNull()?.let { users[it] }
                ?: throw IllegalArgumentException("no such user: $userIdOrPhone")
            pushNotice(user, type, title, content, bizNo)
        }

    @JvmOverloads
    fun queueNotice(userId: Long, title: String, content: String, type: String = "system", bizNo: String = ""): Long =
        queueNotice(userId.toString(), title, content, type, bizNo)

    /** Every `report_risk` call so far. */
    val riskReports: List<RiskReport> get() = synchronized(lock) { risks.toList() }

    /** Every `request_review` call so far. */
    val reviewRequests: List<ReviewRequest> get() = synchronized(lock) { reviews.toList() }

    /** The right option letter (A-D) of a question in the quiz bank, or null. */
    fun correctAnswer(questionId: Long): String? =
        BANK.values.flatten().firstOrNull { it.id == questionId }?.answer

    // ---- shared helpers for the route files (call with lock held) ----

    internal fun route(method: String, path: String, auth: Auth = Auth.REQUIRED, handle: (Req) -> Any) {
        routes["$method $path"] = Route(method, path, auth, handle)
    }

    internal fun now(): LocalDateTime = LocalDateTime.now(clock)

    internal fun today(): LocalDate = LocalDate.now(clock)

    internal fun nextId(): Long = nextId++

    internal fun sendSms(phone: String): String {
        val code = "%06d".format(random.nextInt(0, 1_000_000))
        smsCodes[phone] = SmsCode(code, clock.instant())
        println("SMS code for $phone: $code")
        return code
    }

    /** Accepts only the unused, unexpired code last sent to [phone], and uses it up. */
    internal fun useSms(phone: String, code: String?) {
        val sent = smsCodes[phone]
        val fresh = sent != null && !sent.used && code == sent.code &&
            clock.instant().epochSecond - sent.at.epochSecond <= SMS_CODE_TTL_SECONDS
        if (!fresh) fail("验证码错误或已过期")
        sent!!.used = true
    }

    internal fun newUser(phone: String?): User {
        var code: String
        do {
            code = (1..INVITE_CODE_LENGTH).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        } while (code in byInviteCode)
        val user = User(nextUserId++, phone, code, now())
        users[user.id] = user
        byInviteCode[code] = user.id
        if (phone != null) byPhone[phone] = user.id
        return user
    }

    /** A fresh token for [user]; the previous one now answers 401 with `X-Auth-Cause: kicked`. */
    internal fun login(user: User): Map<String, Any?> {
        user.token?.let { old ->
            tokens.remove(old)
            kickedTokens += old
            closeSockets(old, "kicked")
        }
        val token = "tk_" + List(4) { random.nextLong().toULong().toString(16).padStart(16, '0') }.joinToString("").take(40)
        user.token = token
        tokens[token] = user.id
        return mapOf(
            "token" to token,
            "userId" to user.id,
            "phone" to user.phone,
            "nickname" to user.nickname,
            "avatar" to user.avatar,
        )
    }

    internal fun removeUser(user: User) {
        users.remove(user.id)
        user.phone?.let { byPhone.remove(it) }
        user.wechatId?.let { byWechat.remove(it) }
        byInviteCode.remove(user.inviteCode)
        user.token?.let { tokens.remove(it); closeSockets(it, "account deleted") }
        users.values.filter { it.parentId == user.id }.forEach {
            it.parentId = null
            it.boundAt = null
            it.tributeGold = 0
            it.lockedTributeGold = 0
        }
    }

    /** Changes the wallet and writes the asset record for it; earned gold pays the inviter's tribute. */
    internal fun credit(user: User, flowType: Int, gold: Long = 0, cashCents: Long = 0) {
        user.gold += gold
        user.cashCents += cashCents
        user.records += AssetRecord(nextId(), flowType, gold, cashCents, now())
        if (gold > 0 && user.parentId != null) payTribute(user, gold)
    }

    internal fun pushNotice(user: User, type: String, title: String, content: String, bizNo: String): Long {
        val notice = Notice(nextId(), type, title, content, bizNo, now())
        user.notices += notice
        val text = Json.write(noticeJson(notice))
        sockets.filter { tokens[it.value] == user.id }.keys.forEach { it.send(text) }
        return notice.id
    }

    internal fun noticeJson(n: Notice): Map<String, Any?> = mapOf(
        "id" to n.id, "type" to n.type, "title" to n.title, "content" to n.content,
        "bizNo" to n.bizNo, "createTime" to n.at.text(),
    )

    private fun closeSockets(token: String, reason: String) {
        sockets.filter { it.value == token }.keys.forEach {
            sockets.remove(it)
            it.close(1008, reason)
        }
    }

    // ---- dispatch ----

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return envelope(CODE_BAD_REQUEST, "请求格式错误", null, 400)
        val path = url.encodedPath.removePrefix("/")
        val method = request.method ?: "GET"
        if (method == "GET" && path.startsWith("files/avatar/")) return avatarFile(path.removePrefix("files/avatar/"))
        if (method == "GET" && path.startsWith("download/")) return download(path.removePrefix("download/"))
        if (path == "ws/notifications") return socketUpgrade(request)
        val route = routes["$method $path"]
            ?: return if (routes.values.any { it.path == path }) envelope(405, "请求方法不支持", null, 405)
            else envelope(CODE_NOT_FOUND, "接口不存在", null, 404)
        return synchronized(lock) {
            try {
                val user = if (route.auth == Auth.NONE) null else authenticate(request, route.auth == Auth.REQUIRED)
                val isMultipart = request.getHeader("Content-Type")?.startsWith("multipart/") == true
                val json = if (isMultipart) emptyMap() else Json.parseObject(request.body.readUtf8())
                envelope(CODE_OK, "success", route.handle(Req(request, url, json, user)))
            } catch (e: Kicked) {
                envelope(CODE_UNAUTHORIZED, "账号已在其他设备登录", null).setHeader("X-Auth-Cause", "kicked")
            } catch (e: ApiError) {
                envelope(e.code, e.message ?: "请求失败", null)
            } catch (e: Exception) {
                e.printStackTrace()
                envelope(500, "服务器内部错误", null, 500)
            }
        }
    }

    private class Kicked : RuntimeException()

    /** The user the `Authorization: Bearer` header names; null only when optional and absent or stale. */
    private fun authenticate(request: RecordedRequest, required: Boolean): User? {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        val user = tokens[token]?.let { users[it] }
        if (user != null || !required) return user
        if (token in kickedTokens) throw Kicked()
        fail(if (token.isEmpty()) "请先登录" else "登录已失效，请重新登录", CODE_UNAUTHORIZED)
    }

    private fun socketUpgrade(request: RecordedRequest): MockResponse = synchronized(lock) {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer")?.trim().orEmpty()
        if (tokens[token] == null) {
            val kicked = token in kickedTokens
            val reply = envelope(CODE_UNAUTHORIZED, if (kicked) "账号已在其他设备登录" else "登录已失效，请重新登录", null, 401)
            return if (kicked) reply.setHeader("X-Auth-Cause", "kicked") else reply
        }
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    if (tokens[token] != null) sockets[webSocket] = token else webSocket.close(1008, "stale token")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                synchronized(lock) { sockets.remove(webSocket) }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                synchronized(lock) { sockets.remove(webSocket) }
            }
        })
    }

    private fun avatarFile(name: String): MockResponse = synchronized(lock) {
        val (type, bytes) = avatars[name] ?: return envelope(CODE_NOT_FOUND, "文件不存在", null, 404)
        MockResponse().setHeader("Content-Type", type).setBody(okio.Buffer().write(bytes))
    }

    private fun download(name: String): MockResponse {
        val version = latestVersion
        if (version == null || name != apkName(version)) return envelope(CODE_NOT_FOUND, "文件不存在", null, 404)
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(okio.Buffer().write(version.apkBytes))
    }

    internal fun apkName(version: LatestVersion) = "jinmang-${version.versionCode}.apk"

    private companion object {
        /** Held so the level set in [start] sticks: MockWebServer logs every request at INFO. */
        val serverLog: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}
