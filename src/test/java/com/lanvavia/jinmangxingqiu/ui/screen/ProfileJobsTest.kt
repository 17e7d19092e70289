/*
 * Launches MainActivity through ActivityScenario with a user already signed in at a class-wide
 * backend stub, and walks the Profile tab. It covers nickname, UID and wallet, the agreement pages
 * and their offline error, nickname and avatar editing, WeChat binding and unbinding, binding or
 * changing a phone, logout, and account deletion. Every step goes through waitFor, which sleeps,
 * advances the main looper and lets Compose idle until a condition holds. It fails after 15
 * seconds, listing the texts on screen. text, tap and dialogButton wait for their node first, and
 * each launched scenario is kept so it can be closed after the test.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient.ERROR_HOST_LOOKUP
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.wechat.WeChatConfig
import com.lanvavia.jinmangxingqiu.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.MainActivity
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.screenTexts
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.local.DeviceStore
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.model.LoginResponse
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The Profile tab and what it opens, driven through MainActivity (the app's own navigation and
 * Koin graph) against the backend stand-in, signed in as a user of the stand-in.
 */
@OptIn(ExperimentalTestApi::class)
// A phone-sized screen; native graphics, so the avatar picture decodes; the WeChat SDK's classes
// carry no stack map frames, which the JVM verifier requires, so Robolectric rewrites them.
@Config(qualifiers = "w412dp-h892dp", instrumentedPackages = ["com.tencent.mm.opensdk"])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    companion object {
        /**
         * wx-no-phone is the WeChat id the phone binding test logs in with.
         */
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(phonelessWechatIds = setOf("wx-no-phone")) }
    }

    // Outside PhoneRule: the compose rule picks its Robolectric idling from Build.FINGERPRINT,
    // which PhoneRule then sets to a phone's. Effects run on the main thread, as in the app.
    @get:Rule(order = 0)
    val compose = createEmptyComposeRule(Dispatchers.Main)

    @get:Rule(order = 1)
    val phone = PhoneRule(backend)

    /**
     * A getter, so the global Koin context is looked up at each use rather than when the instance
     * is built.
     */
    private val koin get() = GlobalContext.get()

    /**
     * Every scenario openProfileTab launches, kept for closeActivities.
     */
    private val scenarios = mutableListOf<ActivityScenario<*>>()

    /** Ends each test's activities, so their view models stop listening (to WeChat replies). */
    @After
    fun closeActivities() = scenarios.forEach { it.close() }

    @Test
    fun profileTabShowsNicknameUidAndWallet() {
        // The returned user's userId is what the UID row must show.
        val me = signIn(backend.stub, "13800000001")
        runBlocking {
            // One reward-video task watched at the stand-in: 100 gold.
            val api = koin.get<ApiService>()
            api.prepareAdTask(2, koin.get<DeviceStore>().deviceId())
            api.arrivalAdTask(2)
        }
        openProfileTab()
        text("用户0001")
        text("UID:${me.userId}")
        text("金币数量")
        // Gold and total income.
        waitFor("100 twice") { compose.onAllNodes(hasText("100")).fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun agreementEntriesOpenTheirPages() {
        signIn(backend.stub, "13800000002")
        val scenario = openProfileTab()
        // Each profile entry is paired with the URL its page must load.
        for ((entry, url) in listOf("隐私政策" to URL_PRIVACY_POLICY, "用户协议" to URL_USER_AGREEMENT)) {
            text(entry).performScrollTo().performClick()
            // The page counts as open once the profile's 编辑资料 is gone.
            waitFor("$entry page") { compose.onAllNodes(hasText("编辑资料")).fetchSemanticsNodes().isEmpty() }
            // The opened page shows the entry's name too.
            text(entry)
            assertEquals(url, loadedUrl(scenario))
            // Offline the page itself fails: the retry prompt outlasts the end of that load.
            scenario.onActivity { activity ->
                val web = findWebView(activity.window.decorView)!!
                // The callbacks run in a failed load's order: start, a host lookup error for the
                // main frame, then finish. The prompt must still show after onPageFinished.
                shadowOf(web).webViewClient.run {
                    onPageStarted(web, url, null)
                    onReceivedError(web, mainFrameRequest(url), object : WebResourceError() {
                        override fun getErrorCode() = ERROR_HOST_LOOKUP
                        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
                    })
                    onPageFinished(web, url)
                }
            }
            text("加载失败，点击重试")
            // Back from the page returns to the profile before the next entry.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            text("编辑资料")
        }
    }

    @Test
    fun editProfileCutsTheNicknameAndSavesItWithTheAvatar() {
        signIn(backend.stub, "13800000003")
        val scenario = openProfileTab()
        text("编辑资料").performClick()
        text("点击更换头像")
        // Ten characters go in and the field keeps the first eight, hence 金芒星球的第一位 and a counter
        // of 8/8.
        compose.onNode(hasSetTextAction()).performTextReplacement("金芒星球的第一位玩家")
        text("金芒星球的第一位")
        text("8/8")
        // The avatar is the page's first tappable node; the picker's answer is a picture file.
        compose.onAllNodes(hasClickAction())[0].performClick()
        // Takes the intent of the picker the avatar tap started and answers it with RESULT_OK and
        // a file URI.
        scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pictureFile())))
        }
        // The picture is compressed off the main thread and shows no text: give it a moment.
        repeat(20) {
            // Twenty rounds of a 50 ms real sleep and 50 ms of main looper time, about one second
            // of each.
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        // tap waits for the save button to be enabled; saving returns to the profile page, seen by
        // its 钱包 text.
        tap("保存")
        text("钱包")
        text("金芒星球的第一位")
        val avatar = runBlocking { koin.get<SessionStore>().session.first().avatar }
        // The stored avatar points under the backend's files/avatar/ path, so the picture was
        // uploaded; the value doubles as the failure message.
        assertTrue(avatar, avatar.startsWith("${backend.stub.baseUrl}files/avatar/"))
    }

    @Test
    fun accountRowsBindThenUnbindWechat() {
        signIn(backend.stub, "13800000004")
        openProfileTab()
        text("编辑资料").performClick()
        // Phone bound: its row offers a change; WeChat not bound: its row offers binding.
        text("更换")
        text("去绑定").performClick()
        // WeChat is not installed yet: the request can't go out. Once it is, WeChat answers it.
        text("未安装微信，无法绑定微信")
        installWeChat()
        text("去绑定").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // peekNextStartedActivity leaves the recorded start in place; a non-null value shows the
        // bind request was launched.
        waitFor("WeChat asked") { shadowOf(app).peekNextStartedActivity() != null }
        replyFromWeChat(authReply("wx-0004"))
        text("解绑").performClick()
        // The row and the confirm dialog both say 解绑, so the dialog's button is picked out by its
        // ancestor.
        dialogButton("解绑").performClick()
        // After unbinding, the WeChat row offers binding again.
        text("去绑定")
    }

    @Test
    fun aUserWithoutAPhoneBindsOneAndAWrongCodeIsRefused() {
        runBlocking {
            // Logs in with the id the stub has no phone for; the cast throws if login fails.
            val login = (koin.get<AuthRepository>().wechatLogin("wx-no-phone") as ApiResult.Success).data
            koin.get<SessionStore>().save(UserSession(login.token, login.userId.toString(), login.nickname, login.avatar))
        }
        openProfileTab()
        text("编辑资料").performClick()
        text("去绑定").performClick()
        text("确认绑定")
        // Two inputs in the bind form: phone first, then code.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000005")
        text("获取验证码").performClick()
        waitFor("a code") { backend.stub.sentCode("13800000005") != null }
        val code = backend.stub.sentCode("13800000005")!!
        // Raises the last digit by one, wrapping 9 to 0: code 482619 becomes 482610, which differs
        // from the code sent.
        fields[1].performTextInput(code.dropLast(1) + ((code.last() - '0' + 1) % 10))
        tap("确认绑定")
        text("验证码错误或已过期")
        // Replacing rather than adding text puts the right code in the same field.
        fields[1].performTextReplacement(code)
        tap("确认绑定")
        // The phone row now offers 更换, so the phone is bound.
        text("更换")
    }

    @Test
    fun changePhoneNeedsBothCodesAndTheNewNumberLogsIn() {
        val me = signIn(backend.stub, "13800000006")
        openProfileTab()
        text("编辑资料").performClick()
        text("更换").performClick()
        text("确认更换")
        // Four inputs: old phone, its code, new phone, its code.
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("13800000006")
        compose.onAllNodes(hasText("获取验证码"))[0].performClick()
        // Exactly one countdown means the old number's code went out. Its button now shows the
        // countdown, so the remaining 获取验证码 at index 0 is the new number's.
        waitFor("old code") { compose.onAllNodes(hasText("s后重发", substring = true)).fetchSemanticsNodes().size == 1 }
        fields[1].performTextInput(backend.stub.sentCode("13800000006")!!)
        fields[2].performTextInput("13900000006")
        compose.onAllNodes(hasText("获取验证码"))[0].performClick()
        waitFor("new code") { backend.stub.sentCode("13900000006") != null }
        fields[3].performTextInput(backend.stub.sentCode("13900000006")!!)
        tap("确认更换")
        text("点击更换头像")
        // Signing in with the new number reaches the same account.
        assertEquals(me.userId, signIn(backend.stub, "13900000006").userId)
    }

    @Test
    fun logoutReturnsToLogin() {
        signIn(backend.stub, "13800000007")
        openProfileTab()
        text("退出登录").performScrollTo().performClick()
        dialogButton("退出登录").performClick()
        text("获取验证码")
        assertEquals("", runBlocking { koin.get<SessionStore>().session.first().token })
    }

    @Test
    fun deleteAccountShowsThePrecheckAndDeletesAtTheStandIn() {
        val me = signIn(backend.stub, "13800000008")
        openProfileTab()
        text("注销账号").performScrollTo().performClick()
        text("确认注销账号？")
        // The precheck dialog lists what deletion means before it can be confirmed.
        text("· 注销后账号数据无法恢复")
        dialogButton("确认注销").performClick()
        text("获取验证码")
        // The stand-in no longer knows the account: the same number signs up a new one.
        assertNotEquals(me.userId, signIn(backend.stub, "13800000008").userId)
    }

    // ---- helpers ----

    /** Logs in at the stand-in with the code it sent and stores the session, as login does. */

    private fun openProfileTab(): ActivityScenario<MainActivity> {
        // Recorded so closeActivities closes it after the test.
        val scenario = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
        text("我的").performClick()
        // Waits for the profile's 编辑资料 so the tab has loaded before the scenario is returned.
        text("编辑资料")
        return scenario
    }

    /**
     * Depth-first search of the view tree; returns the first WebView found, or null when there is
     * none.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    private fun loadedUrl(scenario: ActivityScenario<MainActivity>): String? {
        var url: String? = null
        // onActivity runs the block on the main thread before returning, so url is set by the time
        // it is read.
        scenario.onActivity { url = findWebView(it.window.decorView)?.let { web -> shadowOf(web).lastLoadedUrl } }
        return url
    }

    /**
     * Marked as the main frame, so the error stands for the page's own load rather than one of its
     * resources.
     */
    private fun mainFrameRequest(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** A small picture in the app's cache, as the system photo picker would hand back. */
    private fun pictureFile(): File {
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "picked.png")
        // A 600×800 RGB picture written as PNG over any earlier file of the same name.
        ImageIO.write(BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB), "png", file)
        return file
    }


    /** Waits (running the main looper) until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            // The failure message lists the texts then on screen.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; on screen: ${compose.screenTexts()}" }
            Thread.sleep(20)
            // idleFor moves the main looper's clock by 50 ms, running posted and delayed work such
            // as countdowns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.waitForIdle()
        }
    }

    /** The single node showing [value], once it shows. */
    private fun text(value: String): SemanticsNodeInteraction {
        waitFor(value) { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }
        // onNodeWithText fails if more than one node shows the value.
        return compose.onNodeWithText(value)
    }

    /** Taps the single node showing [value] once it is enabled (its screen state has caught up). */
    private fun tap(value: String) {
        // Requiring isEnabled keeps a tap from landing before the button's state has caught up.
        val matcher = hasText(value) and isEnabled()
        waitFor("$value enabled") { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    private fun dialogButton(value: String): SemanticsNodeInteraction {
        // Limited to dialogs, since the same label also appears on the screen behind them.
        val matcher = hasText(value) and hasAnyAncestor(isDialog())
        waitFor(value) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher)
    }
}
