/*
 * Captures an invite code from a deep link or the clipboard, stores it as pending, and binds it to
 * the account once a session is logged in. It also routes the app between the login and main
 * destinations from the session stream. onCreate pulls a code from the launching Intent into a
 * field, and each ON_START bumps a counter that reruns the capture effect, which saves a pending
 * code only while attribution is not settled. A second effect, keyed on login state and the
 * pending code, calls bind and marks attribution settled after a success or a business error. A
 * third effect collects sessions, shows a spinner until the first one arrives, and on a logged-in
 * to logged-out transition shows a cause-specific toast and resets navigation to login.
 */
package com.lanvavia.jinmangxingqiu

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.compose.rememberNavController

import com.lanvavia.jinmangxingqiu.data.local.InviteStore
import com.lanvavia.jinmangxingqiu.data.local.SessionClearCause
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.ui.UpdateGate
import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import com.lanvavia.jinmangxingqiu.ui.theme.ZhiquheziTheme

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

private const val INVITE_SCHEME: String = "jinmang"

private const val INVITE_HOST: String = "invite"

/**
 * Used by the deep-link check, the bare clipboard check and the regexes; every path accepts only a
 * code of exactly this many letters or digits.
 */
private const val INVITE_CODE_LENGTH: Int = 8

/** 从 appLink / 复制文案中识别邀请码：/i/XXXX 或 邀请码：XXXX（码为 8 位字母数字） */
internal val appLinkInviteCodeRegex: Regex = Regex("""(?:/i/|邀请码[:：]?\s*)([A-Za-z0-9]{$INVITE_CODE_LENGTH})\b""")

/**
 * 从分享链接的 `code=XXXXXXXX` 参数中抓取邀请码。
 * 支持剪贴板里分享文"复制链接"的完整片段。
 */
private val inviteCodeRegex = Regex("""[?&]code=([A-Z0-9]{8})""")

class MainActivity : ComponentActivity() {

    // Koin resolves these three dependencies lazily, on first access, so none is created before
    // onCreate or an effect touches it.
    private val sessionStore by inject<SessionStore>()
    private val inviteStore by inject<InviteStore>()
    private val inviteRepository by inject<InviteRepository>()

    /** onCreate 时从 Intent 抽出的邀请码；首次使用后清空。 */
    private var deepLinkInviteCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent so the capture effect's first run can consume a code from a
        // cold-start link.
        deepLinkInviteCode = extractInviteCode(intent)
        // 透明状态栏/导航栏，内容可绘制进系统栏区域
        enableEdgeToEdge()
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            ZhiquheziTheme {
                val navController = rememberNavController()

                var ready by remember { mutableStateOf(false) }
                var session by remember { mutableStateOf(UserSession()) }
                // The empty initial value means there is no pending code until the store emits;
                // the bind effect's isNotBlank check then treats it as nothing to bind.
                val pendingInviteCode by inviteStore.pending.collectAsStateWithLifecycle(initialValue = "")

                // 邀请归属捕获：仅首次生效（settled 标志），防覆盖防回填。
                // 优先级：本次 deep link（冷启动时已在 onCreate 抽取）> 剪切板 > 无。
                // 每次进入前台（ON_START）时触发一次检查，读取剪贴板。
                val lifecycleOwner = LocalLifecycleOwner.current
                // This counter is the key of the capture effect, so each ON_START restarts that
                // effect and allows a fresh clipboard read on every return to the foreground.
                val resumeTick = remember { mutableIntStateOf(0) }
                DisposableEffect(lifecycleOwner) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_START) {
                            resumeTick.intValue += 1
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    // Removing the observer on dispose stops a replaced lifecycle owner from
                    // bumping the counter.
                    onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                }
                LaunchedEffect(resumeTick.intValue) {
                    // Checking settled first means no code is saved again after a successful or
                    // business-failed bind.
                    val alreadySettled = inviteStore.settled.first()
                    if (alreadySettled) return@LaunchedEffect
                    val linkCode = deepLinkInviteCode
                    if (linkCode != null) {
                        // Clearing the field before saving makes a deep-link code single-use, so
                        // later foreground returns fall through to the clipboard path.
                        deepLinkInviteCode = null
                        inviteStore.savePending(linkCode)
                        // settled 在登录判定后的 pending LaunchedEffect 成功消费后标记
                        return@LaunchedEffect
                    }
                    // 已有 pending（同一进程内多次进入前台触发）就不用更新
                    if (inviteStore.pending.first().isNotBlank()) return@LaunchedEffect
                    // The clipboard is only read when no pending code exists, so it never replaces
                    // a pending deep-link code.
                    val clipboardCode = readClipboardInviteCode()
                    if (clipboardCode != null) {
                        inviteStore.savePending(clipboardCode)
                    }
                }

                // 邀请归属提交：仅在已登录且有 pending 时提交。成功或业务类失败
                // （业务码如"已绑定/不存在"）一律清空 pending 并 settled。网络类失败
                // （无 code：超时/断网等）保持 pending 与 settled=false，留待下次进入已登录态时补绑。
                val loggedIn = session.isLoggedIn
                // Keyed on both values, the effect reruns when the user logs in with a code
                // already pending or when a new code arrives while logged in; a key change cancels
                // an in-flight bind.
                LaunchedEffect(loggedIn, pendingInviteCode) {
                    val canBind = session.isLoggedIn && pendingInviteCode.isNotBlank()
                    if (!canBind) return@LaunchedEffect
                    when (val result = inviteRepository.bind(pendingInviteCode)) {
                        is ApiResult.Success -> {
                            Toast.makeText(this@MainActivity, "邀请码绑定成功", Toast.LENGTH_SHORT).show()
                            inviteStore.clearPending()
                        }
                        is ApiResult.Error -> {
                            // A null code marks a failure with no business code; returning here
                            // skips markSettled, so the same pending code is retried on the next
                            // key change.
                            if (result.code == null) {
                                // 非业务失败（超时/断网等）：保持 pending 与 settled=false，
                                // 留待下次进入已登录态时重试
                                return@LaunchedEffect
                            }
                            // 业务失败（码已绑定/不存在/格式错误等）：绑定只允许一次，
                            // 失败也要清空 pending，避免下次冷启动再次尝试绑定并提示相同错误
                            inviteStore.clearPending()
                        }
                    }
                    // 走到这里：绑定成功 / 业务终败已清空，本轮完成
                    inviteStore.markSettled()
                }

                // 全局会话处理：收集会话状态；仅当「已登录」到「未登录」的下降沿时 Toast + 跳登录。
                LaunchedEffect(Unit) {
                    // Starting at false means the first emission never counts as a logout. For
                    // example, emissions true then false navigate to login, but false then false
                    // do not.
                    var prevLoggedIn = false
                    sessionStore.session.collect { s ->
                        if (ready && prevLoggedIn && !s.isLoggedIn) {
                            // 原因化文案：被顶号要给用户提示，避免"莫名其妙被踢"体感
                            val cause = sessionStore.consumeClearCause()
                            // A user logout maps to no toast, a device kick gets its own message,
                            // and a null cause falls back to the expired-session message.
                            val msg = when (cause) {
                                SessionClearCause.USER_LOGOUT ->
                                    // 用户主动登出，无需 Toast
                                    null
                                SessionClearCause.KICKED_BY_DEVICE ->
                                    "账号已在其他设备登录，请重新登录"
                                null ->
                                    "登录已过期，请重新登录"
                            }
                            if (msg != null) {
                                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_SHORT).show()
                            }
                            // Popping up to the graph id inclusively empties the back stack, so
                            // Back from login cannot return to a logged-in screen; launchSingleTop
                            // prevents a second login entry.
                            navController.navigate("login") {
                                popUpTo(navController.graph.id) { inclusive = true }
                                launchSingleTop = true
                            }
                        }
                        prevLoggedIn = s.isLoggedIn
                        session = s
                        // Setting ready after session means the first emission swaps the spinner
                        // for AppNavHost with the start destination already taken from that
                        // session.
                        ready = true
                    }
                }

                if (ready) {
                    AppNavHost(
                        navController = navController,
                        startDestination = if (session.isLoggedIn) "main" else "login",
                    )
                } else {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                }

                // 强制更新检查，盖在 AppNavHost 之上
                UpdateGate()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 再次收到 deep link 时保存新邀请码并持久化
        setIntent(intent)
        // The same scheme, host and length rules apply as on the cold-start path, but the code
        // goes to the store directly instead of through deepLinkInviteCode.
        val code = extractInviteCode(intent)
        if (code != null) {
            // Writes straight to the pending store unless attribution is already settled, and the
            // bind effect reacts to the changed pending code.
            lifecycleScope.launch { if (!inviteStore.settled.first()) inviteStore.savePending(code) }
        }
    }

    /** 尝试从 Intent 抽取 `jinmang://invite?code=XXXXXXXX` 的邀请码。 */
    private fun extractInviteCode(intent: Intent?): String? {
        // A null Intent, or one without a data URI, yields null.
        val data = intent?.data ?: return null
        if (data.scheme != "jinmang" || data.host != "invite") return null
        // For example, a code parameter of " ab12cd34 " is trimmed and uppercased to AB12CD34 and
        // passes; a missing parameter becomes empty and fails the length check.
        val code = data.getQueryParameter("code")?.trim()?.uppercase().orEmpty()
        return if (code.length == INVITE_CODE_LENGTH && code.all { it.isLetterOrDigit() }) code else null
    }

    /**
     * 读取剪贴板中的邀请码。
     * 解析优先级：
     *   1. 从文本里抓 `code=XXX` 参数；
     *   2. 退到「整段文本就是 8 位邀请码」（容 HTTP 短链跳转后的纯码）；
     *   3. 都不匹配 → 放弃（避免读到任意文本）。
     */
    private fun readClipboardInviteCode(): String? {
        // If the service is missing or not a ClipboardManager, the method returns null.
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        // primaryClip 可能为 null/空 → 视为空文本
        val raw = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
        if (raw.isBlank()) return null
        // 顺序匹配：先尝试 code 参数样式；失败再看纯 8 位码
        val byParam = inviteCodeRegex.find(raw)?.groupValues?.getOrNull(1)
        if (byParam != null) return byParam.uppercase()
        val bareShort = raw.trim()
        // For example, " ab12cd34 " trims to eight letters or digits and returns AB12CD34; any
        // longer or shorter text returns null.
        if (bareShort.length == INVITE_CODE_LENGTH && bareShort.all { it.isLetterOrDigit() }) return bareShort.uppercase()
        return null
    }
}
