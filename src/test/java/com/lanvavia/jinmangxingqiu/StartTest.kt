package com.lanvavia.jinmangxingqiu

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.data.local.PrivacyStore
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val driver = AppDriver(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun agreeToPrivacy() = runBlocking { GlobalContext.get().get<PrivacyStore>().setAgreed(true) }

    @Test
    fun consentFirstRefusingExitsAgreeingReachesLogin() {
        runBlocking {
            GlobalContext.get().get<PrivacyStore>().setAgreed(false)
            GlobalContext.get().get<SessionStore>().clear()
        }
        driver.launch(SplashAdActivity::class.java).await("用户协议与隐私政策")
        compose.onNodeWithText("不同意并退出").performClick()
        assertTrue(driver.runUntil(5) { driver.live.isEmpty() })

        driver.launch(SplashAdActivity::class.java).await("用户协议与隐私政策")
        compose.onNodeWithText("同意").performClick()
        driver.await("手机号登录", seconds = 30)
        assertTrue(driver.current is MainActivity)
    }

    @Test
    fun storedSessionShowsQueuedAndPushedNotices() {
        agreeToPrivacy()
        signIn(backend.stub, "13800000001")
        backend.stub.queueNotice("13800000001", "系统通知", "欢迎来到金芒")
        driver.launch(SplashAdActivity::class.java).await("欢迎来到金芒", seconds = 30)
        compose.onNodeWithText("知道了").performClick()

        backend.stub.queueNotice("13800000001", "实时通知", "提现已到账")
        driver.await("提现已到账")
    }

    @Test
    fun tokenTheServerNoLongerKnowsReturnsToLoginWithExpiredToast() {
        agreeToPrivacy()
        val session = signIn(backend.stub, "13800000004")
        driver.launch(MainActivity::class.java).await("首页")
        // The account goes away at the server (from another client), so its token is unknown.
        val gone = Request.Builder().url(backend.stub.baseUrl + "api/user/delete_account")
            .header("Authorization", "Bearer ${session.token}").post(ByteArray(0).toRequestBody()).build()
        OkHttpClient().newCall(gone).execute().close()
        compose.onNodeWithText("日常").performClick()
        driver.await("手机号登录")
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun inviteLinkIsBoundAfterLogin() {
        agreeToPrivacy()
        val inviter = signIn(backend.stub, "13800000002")
        val invites = GlobalContext.get().get<InviteRepository>()
        val code = (runBlocking { invites.getInviteInfo() } as ApiResult.Success).data.inviteCode
        runBlocking { GlobalContext.get().get<SessionStore>().clear() }

        val link = Intent(Intent.ACTION_VIEW, Uri.parse("jinmang://invite?code=$code"))
        driver.launch(MainActivity::class.java, link).await("手机号登录")
        signIn(backend.stub, "13800000003")
        assertTrue(driver.runUntil {
            (runBlocking { invites.getInviteInfo() } as? ApiResult.Success)?.data?.parentUserId == inviter.userId.toLong()
        })
    }

    @Test
    fun usbDebuggingShowsBlockPageUntilTurnedOff() {
        agreeToPrivacy()
        runBlocking { GlobalContext.get().get<SessionStore>().clear() }
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        driver.launch(SplashAdActivity::class.java).await("访问已受限")
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)
        compose.onNodeWithText("已关闭，重新检测").performClick()
        driver.await("手机号登录")
    }
}
