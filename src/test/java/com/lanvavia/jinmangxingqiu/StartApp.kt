package com.lanvavia.jinmangxingqiu

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.stub.LatestVersion
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val DEVICE_ID = "start-device"

private fun flag(name: String) = System.getProperty(name) == "true"

/**
 * The start command (README): opens the app from its launcher activity under Robolectric, against
 * the backend stand-in on this machine, and prints what each screen it reaches shows. It agrees to
 * the consent dialog as a user would. Options (system properties): start.blacklisted=true puts this
 * device on the stand-in's blacklist, start.adb=true turns USB debugging on, start.latestVersion=N
 * makes the stand-in offer version N, start.seconds=N runs that long (default 30).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule {
            BackendStub(
                deviceBlacklist = if (flag("start.blacklisted")) setOf(DEVICE_ID) else emptySet(),
                latestVersion = System.getProperty("start.latestVersion")?.toIntOrNull()?.let { LatestVersion(it) },
            )
        }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createEmptyComposeRule(Dispatchers.Main)

    @Test
    fun start() {
        println("backend stand-in listening on ${backend.stub.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        if (flag("start.adb")) Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val driver = AppDriver(compose).launch(SplashAdActivity::class.java)
        driver.onSystemPage = { println("== system: ${it.action} (closed)") }
        var shown = emptyList<String>()
        driver.runUntil(System.getProperty("start.seconds")?.toIntOrNull() ?: 30) {
            val texts = driver.texts()
            if (texts != shown) {
                println("== ${driver.current.javaClass.simpleName}")
                texts.forEach { println("   $it") }
                shown = texts
            }
            if ("同意" in texts) compose.onNodeWithText("同意").performClick()
            false
        }
    }
}
