package com.lanvavia.jinmangxingqiu

import android.content.Context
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
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import org.junit.rules.ExternalResource
import java.net.ServerSocket
import org.koin.core.context.stopKoin
import org.robolectric.Shadows.shadowOf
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
    ShadowBuild.setFingerprint("Xiaomi/umi/umi:13/TKQ1.221114.001/V14.0.6.0:user/release-keys")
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
