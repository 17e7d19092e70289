/*
 * Drives LoginScreen under Robolectric on the app's Koin graph. One backend stub lasts the whole
 * class, and PhoneRule wraps each test. Every test first calls open, which sets or clears the
 * numberauth.phone property and composes the screen with a callback that flips loggedIn. Steps
 * find inputs by the placeholder beside them and tap by visible text. They poll with await, since
 * the stub's replies arrive off the main thread. Results are checked on screen, in the codes the
 * stub recorded per number, and in the session held by SessionStore.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Jobs 2-4: the login screen on the app's Koin graph against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    companion object {
        /**
         * One backend serves every test in the class, so each test uses its own phone number and
         * reads only the code sent to that number.
         */
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    /**
     * Lower order is the outer rule: the compose rule is set up before PhoneRule and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val compose = createComposeRule()

    @get:Rule(order = 1)
    val phoneRule = PhoneRule(backend)

    /**
     * Set only by the onLoginSuccess callback; JUnit builds a new instance per test, so it starts
     * false each time.
     */
    private var loggedIn = false

    private fun open(carrierPhone: String? = null) {
        // System properties outlive a test in the same JVM, so a test without a carrier number
        // clears whatever an earlier one set.
        if (carrierPhone == null) System.clearProperty("numberauth.phone")
        else System.setProperty("numberauth.phone", carrierPhone)
        compose.setContent {
            LoginScreen(onLoginSuccess = { loggedIn = true }, onOpenAgreement = {})
        }
        compose.waitForIdle()
    }

    @Test
    fun smsCodeLogsInAndStoresTheSession() {
        open()
        compose.onNodeWithText("我已阅读并同意").performClick()
        // No submit tap follows: typing the code the stub sent is all that happens before login is
        // awaited.
        field("请输入验证码").performTextInput(toCodeStep("13800001111"))
        await { loggedIn }
        // The nickname follows the phone's last four digits: 13800001111 gives 用户1111.
        assertEquals("用户1111", session().nickname)
    }

    @Test
    fun wrongCodeShowsTheServersMessageAndClearsTheCode() {
        open()
        compose.onNodeWithText("我已阅读并同意").performClick()
        // Picks a code that cannot match the one sent: if the stub sent 000000 the test types
        // 111111, otherwise 000000.
        val wrong = if (toCodeStep("13800002222") == "000000") "111111" else "000000"
        field("请输入验证码").performTextInput(wrong)
        await { exists("验证码错误或已过期") }
        // The placeholder being back shows the code field was emptied.
        compose.onNodeWithText("请输入验证码").assertExists()
        assertFalse(loggedIn)
    }

    @Test
    fun consentIsAskedBeforeTheCodeIsSentThenLoginGoesOn() {
        open()
        field("请输入手机号").performTextInput("13800003333")
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("用户协议及隐私保护").assertExists()
        // Without the tick, tapping 获取验证码 raises the consent dialog and the stub has recorded no
        // code yet.
        assertNull(backend.stub.sentCode("13800003333"))
        compose.onNodeWithText("同意并继续").performClick()
        await { exists("输入验证码") }
        assertNotNull(backend.stub.sentCode("13800003333"))
    }

    @Test
    fun oneClickLogsInTheNumberTheCarrierNames() {
        open(carrierPhone = "13800004444")
        compose.onNodeWithText("我已阅读并同意").performClick()
        // Taps within 800 ms of the clock's start count as repeats of an earlier one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNodeWithText("本机号码一键登录").performClick()
        await { loggedIn }
        assertEquals("用户4444", session().nickname)
    }

    @Test
    fun oneClickFailureFallsBackToCodeLogin() {
        open(carrierPhone = "13800005555")
        compose.onNodeWithText("我已阅读并同意").performClick()
        // The number is gone by the time the auth page asks for it.
        System.clearProperty("numberauth.phone")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        compose.onNodeWithText("本机号码一键登录").performClick()
        // A failed one-click attempt lands on the phone-and-code login instead of logging in.
        await { exists("手机号登录") }
        assertFalse(loggedIn)
    }

    @Test
    fun weChatNeedingAPhoneBindsOneAndLogsIn() {
        installWeChat()
        open()
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("微信登录").performClick()
        replyFromWeChat(authReply("wx-openid-6666"))
        await { exists("该微信需绑定手机号后才能登录") }
        dialogField(0).performTextInput("13800006666")
        // Restricted to the dialog, since the screen behind it has a button with the same label.
        compose.onNode(hasText("获取验证码") and hasAnyAncestor(isDialog())).performClick()
        await { backend.stub.sentCode("13800006666") != null }
        dialogField(1).performTextInput(backend.stub.sentCode("13800006666")!!)
        compose.onNodeWithText("绑定并登录").performClick()
        // WeChat answers the new authorisation with the same account.
        replyFromWeChat(authReply("wx-openid-6666"))
        await { loggedIn }
        assertEquals("用户6666", session().nickname)
    }

    @Test
    fun weChatReplyToARequestTheAppDidNotSendIsRefused() {
        installWeChat()
        open()
        compose.onNodeWithText("我已阅读并同意").performClick()
        compose.onNodeWithText("微信登录").performClick()
        // The reply's state no longer matches the one the app put on its request, so the app shows
        // a failure instead of logging in.
        replyFromWeChat(authReply("wx-openid-7777").apply { state = "another-request" })
        await { exists("微信登录失败，请重试") }
        assertFalse(loggedIn)
    }

    /** Enters [phone] and asks for a code; returns the code the stand-in sent once step 2 shows. */
    private fun toCodeStep(phone: String): String {
        field("请输入手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        await { exists("输入验证码") }
        // The !! throws if step 2 appeared without the stub recording a code for this number.
        return backend.stub.sentCode(phone)!!
    }

    /**
     * The editable node is found through a sibling carrying the placeholder text, not by its own
     * text, which is empty before typing.
     */
    private fun field(placeholder: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText(placeholder)))

    /** The bind dialog's fields in order: phone, code. */
    private fun dialogField(index: Int): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /**
     * Searches the unmerged tree and counts matches, so it returns false instead of throwing when
     * the text is absent or nested inside a merged node.
     */
    private fun exists(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets requests to the stand-in come back and the main looper run, until [done]. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // The sleep gives network threads time to answer; waitForIdle then runs the main
            // looper and recomposition before the condition is tested again.
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /**
     * Reads the first value of the session flow from the same Koin graph the screen saved into.
     */
    private fun session(): UserSession =
        runBlocking { GlobalContext.get().get<SessionStore>().session.first() }


}

