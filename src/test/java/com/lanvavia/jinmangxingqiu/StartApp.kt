package com.lanvavia.jinmangxingqiu

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.stub.LatestVersion
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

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
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        println("backend stand-in listening on ${backend.stub.baseUrl}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ID)
        if (flag("start.adb")) Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val live = mutableListOf<ActivityController<out Activity>>(Robolectric.buildActivity(SplashAdActivity::class.java).setup())
        var activity: Activity = live.last().get()
        var shown = emptyList<String>()
        val end = System.currentTimeMillis() + 1000L * (System.getProperty("start.seconds")?.toLongOrNull() ?: 30)
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // An intent started for a result is in both lists: take it once.
            val forResult = shadowOf(activity).nextStartedActivityForResult?.intent
            val plain = shadowOf(app).nextStartedActivity
            val intent = forResult ?: plain
            if (intent?.component != null) {
                // A running activity of the same class takes the intent, as singleTask does.
                val running = live.firstOrNull { it.get().javaClass.name == intent.component!!.className }
                if (running != null) {
                    running.newIntent(intent)
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val next = Class.forName(intent.component!!.className) as Class<Activity>
                    live += Robolectric.buildActivity(next, intent).setup()
                }
                activity = live.last().get()
            } else if (intent != null) {
                // A system page (the permission prompt): the user backs out of it.
                println("== system: ${intent.action} (closed)")
                shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null)
            }
            live.filter { it.get().isFinishing }.forEach {
                it.pause().stop().destroy()
                live.remove(it)
            }
            if (live.isEmpty()) break
            activity = live.last().get()
            val texts = compose.screenTexts()
            if (texts != shown) {
                println("== ${activity.javaClass.simpleName}")
                texts.forEach { println("   $it") }
                shown = texts
            }
            if ("同意" in texts) compose.onNodeWithText("同意").performClick()
        }
    }
}
