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
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule(order = 0)
    val compose = createComposeRule()

    @get:Rule(order = 1)
    val phoneRule = PhoneRule(backend)

    private var loggedIn = false

    private fun open(carrierPhone: String? = null) {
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
        field("请输入验证码").performTextInput(toCodeStep("13800001111"))
        await { loggedIn }
        assertEquals("用户1111", session().nickname)
    }

    @Test
    fun wrongCodeShowsTheServersMessageAndClearsTheCode() {
        open()
        compose.onNodeWithText("我已阅读并同意").performClick()
        val wrong = if (toCodeStep("13800002222") == "000000") "111111" else "000000"
        field("请输入验证码").performTextInput(wrong)
        await { exists("验证码错误或已过期") }
        compose.onNodeWithText("请输入验证码").assertExists()
        assertFalse(loggedIn)
    }

    @Test
    fun consentIsAskedBeforeTheCodeIsSentThenLoginGoesOn() {
        open()
        field("请输入手机号").performTextInput("13800003333")
        compose.onNodeWithText("获取验证码").performClick()
        compose.onNodeWithText("用户协议及隐私保护").assertExists()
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
        await { exists("手机号登录") }
        assertFalse(loggedIn)
    }

    @Test
    fun weChatNeedingAPhoneBindsOneAndLogsIn() {
        installWeChat()
        open()
        handWeChatReply("wx-openid-6666")
        await { exists("该微信需绑定手机号后才能登录") }
        dialogField(0).performTextInput("13800006666")
        compose.onNode(hasText("获取验证码") and hasAnyAncestor(isDialog())).performClick()
        await { backend.stub.sentCode("13800006666") != null }
        dialogField(1).performTextInput(backend.stub.sentCode("13800006666")!!)
        compose.onNodeWithText("绑定并登录").performClick()
        // WeChat answers the new authorisation with the same account.
        handWeChatReply("wx-openid-6666")
        await { loggedIn }
        assertEquals("用户6666", session().nickname)
    }

    /** Enters [phone] and asks for a code; returns the code the stand-in sent once step 2 shows. */
    private fun toCodeStep(phone: String): String {
        field("请输入手机号").performTextInput(phone)
        compose.onNodeWithText("获取验证码").performClick()
        await { exists("输入验证码") }
        return backend.stub.sentCode(phone)!!
    }

    private fun field(placeholder: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText(placeholder)))

    /** The bind dialog's fields in order: phone, code. */
    private fun dialogField(index: Int): SemanticsNodeInteraction =
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    private fun exists(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets requests to the stand-in come back and the main looper run, until [done]. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    private fun session(): UserSession =
        runBlocking { GlobalContext.get().get<SessionStore>().session.first() }

    /** A WeChat app on the device, signed as the OpenSDK expects, so sendAuth can launch it. */
    private fun installWeChat() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_SIGNATURE))
        })
    }

    /** Sends an auth reply the way WeChat does and lets WXEntryActivity receive it. */
    private fun handWeChatReply(code: String) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val extras = Bundle()
        SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            this.code = code
        }.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = extras
        })
        Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }
}

/** The certificate the WeChat OpenSDK checks the WeChat app's signature against. */
private const val WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
