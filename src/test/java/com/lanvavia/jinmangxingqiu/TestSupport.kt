package com.lanvavia.jinmangxingqiu

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.ad.AdListeners
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import java.net.ServerSocket
import java.time.Duration
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers

/**
 * Class rule: reserves a free loopback port for the backend stand-in and points the app's base-URL
 * setting at it before the app starts. The stand-in itself starts with [stub], from [PhoneRule]
 * once Robolectric's environment is up, and serves the whole test class.
 */
class BackendRule(private val make: () -> BackendStub = { BackendStub() }) : ExternalResource() {
    private var port = 0
    private var started: BackendStub? = null

    val stub: BackendStub
        get() = started ?: make().start(port).also { started = it }

    override fun before() {
        port = ServerSocket(0).use { it.localPort }
        System.setProperty("jinmang.baseUrl", "http://127.0.0.1:$port/")
    }

    override fun after() {
        started?.shutdown()
    }
}

/**
 * Test rule: makes Robolectric's device an ordinary phone (build fields, sensors, camera, touch),
 * so the app's own risk check passes as on a user's phone, starts the backend stand-in, and stops
 * Koin after each test, since every test starts a new JinmangApp.
 */
class PhoneRule(private val backend: BackendRule) : ExternalResource() {
    override fun before() {
        configureOrdinaryPhone()
        backend.stub
    }

    override fun after() {
        stopKoin()
    }
}

fun configureOrdinaryPhone() {
    ShadowBuild.setManufacturer("Xiaomi")
    ShadowBuild.setBrand("Xiaomi")
    ShadowBuild.setProduct("umi")
    ShadowBuild.setDevice("umi")
    ShadowBuild.setModel("Mi 10")
    ShadowBuild.setHardware("qcom")
    ShadowBuild.setTags("release-keys")
    ReflectionHelpers.setStaticField(Build::class.java, "BOARD", "kona")
    ReflectionHelpers.setStaticField(Build::class.java, "BOOTLOADER", "unknown")
    ReflectionHelpers.setStaticField(Build::class.java, "HOST", "c4-miui-ota-bd")
    val context = ApplicationProvider.getApplicationContext<Context>()
    val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_LIGHT)
        .forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
    val packages = shadowOf(context.packageManager)
    packages.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true)
}

/** The text of every Compose root on screen (windows and dialogs), in layout order, one line each. */
fun ComposeTestRule.screenTexts(): List<String> {
    val lines = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += it.text }
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.children.forEach(::walk)
    }
    onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    return lines.filter { it.isNotBlank() }
}

/**
 * Runs the app's activities as Android would under Robolectric: each step advances the main looper
 * 100 ms (in about that much real time, so the app's IO threads keep pace), starts the activities
 * the app asks for (a running one of the same class takes the intent, as singleTask does), backs
 * out of system pages such as the permission prompt, and destroys finished activities.
 */
class AppDriver(private val compose: ComposeTestRule) {
    val live = mutableListOf<ActivityController<out Activity>>()
    val current: Activity get() = live.last().get()

    fun launch(activityClass: Class<out Activity>, intent: Intent? = null): AppDriver {
        live += Robolectric.buildActivity(activityClass, intent).setup()
        return this
    }

    fun step() {
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // An intent started for a result is in both lists: take it once.
        val forResult = live.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivityForResult?.intent }
        val plain = shadowOf(app).nextStartedActivity
        val intent = forResult ?: plain
        val target = intent?.component?.className
        if (target != null) {
            val running = live.firstOrNull { it.get().javaClass.name == target }
            if (running != null) {
                running.newIntent(intent)
            } else {
                @Suppress("UNCHECKED_CAST")
                launch(Class.forName(target) as Class<out Activity>, intent)
            }
        } else if (intent != null) {
            onSystemPage(intent)
            live.lastOrNull()?.let { shadowOf(it.get()).receiveResult(intent, Activity.RESULT_CANCELED, null) }
        }
        live.filter { it.get().isFinishing }.forEach {
            it.pause().stop().destroy()
            live.remove(it)
        }
    }

    /** Called with each system page the app opens, before the user backs out of it. */
    var onSystemPage: (Intent) -> Unit = {}

    /** Steps until [done] holds, at most [seconds]; returns whether it did. */
    fun runUntil(seconds: Int = 30, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
        }
        return false
    }

    fun texts(): List<String> = if (live.isEmpty()) emptyList() else compose.screenTexts()

    /** Steps until [text] is on screen; fails with what is on screen otherwise. */
    fun await(text: String, seconds: Int = 30): AppDriver {
        if (!runUntil(seconds) { text in texts() }) {
            throw AssertionError("\"$text\" not shown; ${live.lastOrNull()?.get()?.javaClass?.simpleName} shows ${texts()}")
        }
        return this
    }
}

/**
 * Logs [phone] in through the app's own repository and stores the session as the login screen
 * does, then starts the ad SDK as the privacy consent does and lets the ad layer take the user id.
 */
fun signIn(stub: BackendStub, phone: String): UserSession {
    val koin = GlobalContext.get()
    val session = runBlocking {
        val auth = koin.get<AuthRepository>()
        auth.sendCode(phone)
        val login = (auth.login(phone, stub.sentCode(phone)!!) as ApiResult.Success).data
        UserSession(login.token, login.userId.toString(), login.nickname, login.avatar)
            .also { koin.get<SessionStore>().save(it) }
    }
    ApplicationProvider.getApplicationContext<JinmangApp>().initPrivacySensitiveSDKs()
    // The ads reset themselves once the user id reaches the ad layer; that must happen before a show.
    val deadline = System.currentTimeMillis() + 5_000
    while (AdListeners.buildAdLocalExtra()["user_id"] != session.userId && System.currentTimeMillis() < deadline) {
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return session
}

/** The app's own Koin graph, for the few calls a test makes outside the screen. */
inline fun <reified T : Any> app(): T = GlobalContext.get().get()
