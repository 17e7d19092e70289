package com.lanvavia.jinmangxingqiu

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.data.local.PrivacyStore
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.stub.LatestVersion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val BLOCKED_DEVICE = "blocked-device"

/** A device on the stand-in's blacklist, and a stand-in that offers a newer version. */
@RunWith(RobolectricTestRunner::class)
class BlockAndUpdateTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule {
            BackendStub(deviceBlacklist = setOf(BLOCKED_DEVICE), latestVersion = LatestVersion(versionCode = 10100))
        }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    private val driver = AppDriver(compose)
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun blacklistedDeviceShowsBlockPageAndItsReviewRequestArrives() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, BLOCKED_DEVICE)
        runBlocking { GlobalContext.get().get<PrivacyStore>().setAgreed(true) }
        driver.launch(SplashAdActivity::class.java).await("当前设备无法使用")
        compose.onNodeWithText("申请复核").performClick()
        driver.await("申请已提交，我们会尽快核查")
        assertEquals(listOf(BLOCKED_DEVICE), backend.stub.reviewRequests.map { it.deviceId })
    }

    @Test
    fun newerVersionOpensUpdateDialogAndItsDownloadReachesTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val opened = mutableListOf<Intent>()
        driver.onSystemPage = { opened += it }
        driver.launch(MainActivity::class.java).await("发现新版本")
        compose.onNodeWithText("下载更新").performClick()
        assertTrue(driver.texts().toString(), driver.runUntil { opened.isNotEmpty() })
        assertEquals("application/vnd.android.package-archive", opened.single().type)
    }
}
