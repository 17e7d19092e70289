/*
 * Shared helpers for the screen tests: a clock that the backend stub is built with and that tests
 * can stop, and ways to make users and run repository calls through the app's Koin graph. It also
 * has polling waits that move Robolectric's paused main looper along, and a faked WeChat app. The
 * Koin helpers read GlobalContext, so the app's Koin must already be started when they run. The
 * WeChat helpers go in order. installWeChat runs before the app sends its request, and authReply
 * runs while that request is still the next started activity. replyFromWeChat comes last and
 * carries the reply into WXEntryActivity.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.screenTexts
import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.LoginRequest
import com.lanvavia.jinmangxingqiu.data.model.LoginResponse
import com.lanvavia.jinmangxingqiu.data.model.SendCodeRequest
import com.lanvavia.jinmangxingqiu.data.repository.AdTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The stand-in's clock: real time, or the time [setTo] fixed, so binds and records can be dated earlier. */
class TestClock : Clock() {
    /**
     * Written by the test thread and read on whatever thread the stub answers a request on.
     */
    @Volatile
    private var fixed: Instant? = null

    /**
     * The system zone, the same one LocalDate.now() uses, so a time given to setTo lines up with
     * the dates the tests build.
     */
    override fun getZone(): ZoneId = ZoneId.systemDefault()

    override fun withZone(zone: ZoneId?): Clock = this

    override fun instant(): Instant = fixed ?: Instant.now()

    /** Stops the clock at [time]; null lets it run with real time again. */
    fun setTo(time: LocalDateTime?) {
        // For example, two days ago at 12:00 becomes the instant of that noon in the system zone;
        // null clears it, and instant() falls back to Instant.now().
        fixed = time?.atZone(zone)?.toInstant()
    }
}

/**
 * A user made on the stand-in by SMS login through the app's ApiService, bound to [inviteCode]'s
 * owner; the app's own session is left as it is.
 */
fun BackendStub.makeUser(phone: String, inviteCode: String? = null): LoginResponse = runBlocking {
    // Calls the ApiService directly and never stores the login result, so the app's saved session
    // stays as it was.
    val api = GlobalContext.get().get<ApiService>()
    api.sendCode(SendCodeRequest(phone))
    // The code is the one the stub recorded for this phone; a missing code, body or data throws
    // and fails the test.
    api.login(LoginRequest(phone, sentCode(phone)!!, "test-device", inviteCode)).body()!!.data!!
}

/** Runs [block] against the app's own Koin graph. */
fun <T> inApp(block: suspend Koin.() -> T): T = runBlocking { GlobalContext.get().block() }

/** The signed-in user watches one reward video of task 2 (100 gold) through the app's repository. */
fun watchRewardVideo() = inApp {
    // Prepares the video, then reports its arrival; ok() fails the test at whichever step the
    // backend refuses.
    get<AdTaskRepository>().prepareAdTask(2).ok()
    get<AdTaskRepository>().arrivalAdTask(2).ok()
}

/** The data of a call that must succeed. */
fun <T> ApiResult<T>.ok(): T = when (this) {
    is ApiResult.Success -> data
    is ApiResult.Error -> throw AssertionError(message)
}

/**
 * Waits until some node shows [text]: network replies arrive on their own threads, and the main
 * looper's clock is moved on meanwhile so the app's delays run.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    // Polls for up to 20 s of wall-clock time, not looper time.
    val end = System.currentTimeMillis() + 20_000
    while (onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
        // The failure lists every text on screen, to show what was there instead.
        if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" not shown; on screen: ${screenTexts()}")
        // The sleep lets replies on other threads arrive; idleFor then moves the paused main
        // looper 50 ms on and runs what fell due, so an app delay of 300 ms runs after about six
        // rounds.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Waits until [condition] holds, the main looper running meanwhile so a view model's loads land. */
fun waitForState(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    // Same polling as waitForText, for state read straight off a view model instead of the screen.
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("state not reached")
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Lets loads still in flight land: a second of real time, the main looper keeping pace. */
fun settle() = repeat(20) {
    // 20 rounds of 50 ms give one second of real time and one second of looper time.
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
}

/**
 * The package name that installWeChat registers the fake app under.
 */
private const val WECHAT_PACKAGE = "com.tencent.mm"

/** The signing certificate the WeChat SDK accepts as WeChat's (the SDK's own constant). */
private const val WECHAT_SIGNATURE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"

/** Puts a WeChat app on the device, signed as the SDK expects, so the SDK sends its requests. */
fun installWeChat() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // Only adds a package entry to Robolectric's package manager; requests the app then sends to
    // WeChat are just recorded as started activities, where authReply peeks at them.
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = WECHAT_PACKAGE
        // The signatures field is deprecated in newer Android APIs, hence the suppression.
        @Suppress("DEPRECATION")
        signatures = arrayOf(Signature(WECHAT_SIGNATURE))
    })
}

/** Hands WeChat's reply [resp] to the app's WXEntryActivity, sent the way WeChat sends it. */
fun replyFromWeChat(resp: BaseResp) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    // The response writes its own fields into the bundle that MMessageActV2 carries.
    val reply = Bundle().also { resp.toBundle(it) }
    reply.putString("wx_token_key", "com.tencent.mm.openapi.token")
    // Addressed to the app's own package, as WeChat would address it; under Robolectric this only
    // records a started activity.
    MMessageActV2.send(app, MMessageActV2.Args().apply {
        targetPkgName = app.packageName
        content = "weixin://sendresp"
        bundle = reply
    })
    // Takes the started intent off Robolectric's list and runs WXEntryActivity through its launch
    // lifecycle with it, so the activity handles the reply.
    Robolectric.buildActivity(WXEntryActivity::class.java, shadowOf(app).nextStartedActivity).setup()
}

/** WeChat's answer to the auth request the app last sent it: the code it grants, with the request's state. */
fun authReply(code: String) = SendAuth.Resp().apply {
    errCode = BaseResp.ErrCode.ERR_OK
    this.code = code
    // The state is read from the request's extras, so the reply carries back the same state the
    // app sent.
    val request = shadowOf(ApplicationProvider.getApplicationContext<Application>()).peekNextStartedActivity()
    state = SendAuth.Req().also { it.fromBundle(request.extras) }.state
}
