/*
 * Runs a fixed sequence of local checks on the device and the current process, and turns each hit
 * into a string tag. tags() drives everything on the IO dispatcher: it walks an ordered list of
 * label/lambda pairs, times each one through timed(), and stops early once the shared budget is
 * spent, so later checks can be missing from the result. The steps read Build fields, test file
 * paths, scan /proc files and query system services. Once per process, a forked su probe runs and
 * its result is cached in suGranted. Three steps share one lazily read, lowercased copy of
 * /proc/self/maps.
 */
package com.lanvavia.jinmangxingqiu.risk

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 设备风险自检：依次执行各项本地检查，返回命中的风险标签。
 */
object DeviceRiskDetector {

    /**
     * These strings are the values tags() returns. HIGH_RISK_TAGS contains all of them except
     * TAG_ADB_ENABLED and TAG_VPN.
     */
    const val TAG_EMULATOR = "is_emulator"
    const val TAG_ROOTED = "is_rooted"
    const val TAG_ADB_ENABLED = "is_adb_enable"
    const val TAG_XPOSED = "is_xposed"
    const val TAG_MAGISK = "is_magisk"
    const val TAG_APP_CLONE = "is_app_clone"
    const val TAG_FRIDA = "is_frida"
    const val TAG_DEBUGGER = "is_debugger"
    const val TAG_HOOK = "is_hook"
    const val TAG_VPN = "is_vpn"
    const val TAG_CLOUD_PHONE = "is_cloud_phone"

    /** 高危标签子集 */
    val HIGH_RISK_TAGS = setOf(
        TAG_EMULATOR, TAG_ROOTED, TAG_XPOSED, TAG_MAGISK,
        TAG_APP_CLONE, TAG_FRIDA, TAG_DEBUGGER, TAG_HOOK, TAG_CLOUD_PHONE
    )

    // 可判定为模拟器的 Build 字段关键词（忽略大小写核对）
    private val EMULATOR_KEYWORDS = listOf(
        "goldfish", "ranchu", "emulator", "sdk_gphone", "google_sdk",
        "android sdk built for", "genymotion", "nox", "memu",
        "mumu", "droid4x", "ttvm", "vbox86", "andy", "tiantianvm", "virtualbox"
    )

    // 模拟器特有设备节点
    private val EMULATOR_NODES = listOf(
        "/dev/qemu_pipe",
        "/dev/goldfish_pipe",
        "/dev/socket/qemu_gps",
        "/dev/socket/qemu_radio",
        "/dev/socket/genyd"
    )

    /**
     * If any of these paths exists, isRooted() returns true without running the su probe.
     */
    private val SU_PATHS = listOf(
        "/system/bin/su",
        "/system/xbin/su",
        "/system/sbin/su",
        "/sbin/su",
        "/su/bin/su",
        "/su/xbin/su",
        "/debug_ramdisk/su"
    )

    /**
     * isXposedInstalled() checks these only as /data/data/<package> directories, not through
     * PackageManager.
     */
    private val HOOK_PACKAGES = listOf(
        "de.robv.android.xposed.installer", // Xposed
        "org.lsposed.manager",              // LSPosed
        "io.va.exposed",                    // VirtualXposed
        "com.saurik.substrate",             // Cydia Substrate
        "me.weishu.exp"
    )

    /**
     * These are checked by existence only; isMagiskInstalled() also scans /proc/self/mounts.
     */
    private val MAGISK_PATHS = listOf(
        "/sbin/.magisk",
        "/sbin/magisk",
        "/system/bin/magisk",
        "/system/xbin/magisk"
    )

    // 分身/应用双开环境常见进程命令行特征
    private val CLONE_PROCESS_KEYWORDS = listOf("virtual", "clone", "parallel", "multi")

    // frida-server 常见落盘位置
    private val FRIDA_PATHS = listOf(
        "/data/local/tmp/frida-server",
        "/data/local/tmp/re.frida.server",
        "/data/local/tmp/frida"
    )

    // 注入进目标进程的动态库
    private val FRIDA_MAPS_NEEDLES = listOf("frida-gadget", "frida-agent", "libgadget", "gum-js-loop")

    // frida 注入后常见的线程名
    private val FRIDA_THREAD_NEEDLES = listOf("gum-js-loop", "gum-js", "pool-frida", "frida")

    // 主流 Java hook 框架注入后常现于 /proc/self/maps 的动态库 / 产物痕迹
    private val HOOK_MAPS_NEEDLES = listOf(
        "libsubstrate", "liblspd", "lsposed", "libepic",
        "libsandhook", "libyahfa", "xposed", "libhook"
    )

    // 云手机在 Build 字段中的特征关键词
    private val CLOUD_PHONE_KEYWORDS = listOf(
        "redfinger", "cloudphone", "virtualphone", "vmos",
        "virtualxposed", "duoduoyun", "hongshouzhi", "yunshouji"
    )

    // 云手机厂商特有文件
    private val CLOUD_PHONE_FILES = listOf(
        "/system/app/RedFingerShell.apk",
        "/data/local/tmp/vmos"
    )

    /** 自检总预算（毫秒）：超出后跳过后续项 */
    private const val DETECT_BUDGET_MS = 3000L

    /** 单步耗时超过此值（毫秒）记 warn */
    private const val SLOW_STEP_WARN_MS = 300L

    /** 云手机判定所需命中票数 */
    private const val CLOUD_PHONE_MIN_VOTES = 2

    /** 软件渲染器典型特征 */
    private val SOFTWARE_RENDERERS = listOf("swiftshader", "llvmpipe", "virgl")

    private const val TAG = "DeviceRiskDetector"

    /** 单次进程内 su 探测结果缓存 */
    @Volatile
    private var suGranted: Boolean? = null

    /**
     * 依次执行各项检测，收集命中标签。
     * 在 IO 调度器上执行；总耗时超过 DETECT_BUDGET_MS 即跳过后续项并记 warn。
     */
    suspend fun tags(context: Context): List<String> = withContext(Dispatchers.IO) {
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the budget check.
        val start = SystemClock.elapsedRealtime()
        val result = mutableListOf<String>()
        // The local function captures both variables. The separate flag remembers a failed read
        // (null), so the file is not read again by later steps.
        var selfMaps: String? = null
        var selfMapsLoaded = false

        // /proc/self/maps 懒加载：frida / hook / 云手机三项共用一次读取
        fun selfMapsText(): String? {
            if (!selfMapsLoaded) {
                selfMaps = readSelfMaps()
                selfMapsLoaded = true
            }
            return selfMaps
        }

        // Each lambda returns its tag or null. The steps run one after another, so selfMapsText()
        // needs no locking. Because the budget cuts off the tail of this list, the steps placed
        // last are the first to be dropped.
        val steps = listOf(
            "模拟器" to { if (isEmulator()) TAG_EMULATOR else null },
            "root" to { if (isRooted()) TAG_ROOTED else null },
            "adb" to { if (isAdbEnabled(context)) TAG_ADB_ENABLED else null },
            "xposed" to { if (isXposedInstalled()) TAG_XPOSED else null },
            "magisk" to { if (isMagiskInstalled()) TAG_MAGISK else null },
            "多开" to { if (isVirtualEnvironment(context)) TAG_APP_CLONE else null },
            "frida" to { if (isFridaActive(selfMapsText())) TAG_FRIDA else null },
            "调试器" to { if (isDebuggerConnected(context)) TAG_DEBUGGER else null },
            "hook 框架" to { if (isHookFrameworkActive(selfMapsText())) TAG_HOOK else null },
            "vpn" to { if (isVpnActive(context)) TAG_VPN else null },
            "云手机" to { if (isCloudPhone(context, selfMapsText())) TAG_CLOUD_PHONE else null }
        )
        for ((label, step) in steps) {
            // 预算守护：超出预算后停止后续项
            if (SystemClock.elapsedRealtime() - start >= DETECT_BUDGET_MS) {
                Log.w(TAG, "自检已用满 ${DETECT_BUDGET_MS}ms 预算，跳过「$label」及其后的检查")
                break
            }
            // An exception thrown by a step is not caught here and propagates out of tags().
            val tag = timed(label) { step() }
            if (tag != null) result += tag
        }
        val total = SystemClock.elapsedRealtime() - start
        Log.d(TAG, "自检结束，用时 ${total}ms，标签=$result")
        // result keeps the step order, not the order of HIGH_RISK_TAGS.
        result
    }

    /**
     * 单步耗时守护：超过 SLOW_STEP_WARN_MS 记 warn，便于定位卡顿。
     */
    private inline fun <T> timed(label: String, action: () -> T): T {
        val t0 = SystemClock.elapsedRealtime()
        // If action throws, no timing is logged, because the code after this line never runs.
        val r = action()
        val cost = SystemClock.elapsedRealtime() - t0
        if (cost >= SLOW_STEP_WARN_MS) {
            Log.w(TAG, "自检步骤「$label」耗时 ${cost}ms")
        }
        return r
    }

    /**
     * 读取 /proc/self/maps 并转为小写；读取失败返回 null。
     */
    private fun readSelfMaps(): String? =
        try {
            // The whole mapping table is loaded into memory. Lowercasing it lets the all-lowercase
            // needle lists match with a plain contains.
            File("/proc/self/maps").readText().lowercase()
        } catch (_: Exception) {
            null
        }

    /** 覆盖主流模拟器的 Build 特征，并检查模拟器特有设备节点 */
    private fun isEmulator(): Boolean {
        val fields = buildFields()
        // A single keyword found in a single field is enough; the match is a case-insensitive
        // substring test.
        if (fields.any { value -> EMULATOR_KEYWORDS.any { value.contains(it, ignoreCase = true) } }) {
            return true
        }
        if (setOf("goldfish", "ranchu").any { it == Build.HARDWARE.lowercase() }) {
            return true
        }
        // Only existence is tested, so a node that cannot be read still counts.
        return EMULATOR_NODES.any { File(it).exists() }
    }

    /** 检查 su 文件、test-keys 标签，以及主动 su 探测 */
    private fun isRooted(): Boolean {
        if (SU_PATHS.any { File(it).exists() }) return true
        // TAGS may be null, and the == true comparison treats null as no match.
        if (Build.TAGS?.contains("test-keys") == true) return true
        // The forked probe runs only when neither cheaper check has already hit.
        return isSuGranted()
    }

    /**
     * 主动 su 探测：执行 su -c id，最多等待 3 秒。
     * 仅本进程内缓存，首次计算后不重复 fork。
     */
    @Synchronized
    private fun isSuGranted(): Boolean {
        // Because of @Synchronized on the object and the volatile cache, concurrent callers run
        // the probe once. Later calls return the stored value, including a stored false.
        suGranted?.let { return it }
        val t0 = SystemClock.elapsedRealtime()
        Log.d(TAG, "开始 su 探测")
        val granted = try {
            val proc = Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
            val exited = proc.waitFor(3, TimeUnit.SECONDS)
            if (exited) {
                // exit == 0 表示 su 存在且 id 成功（拒绝或无权错误自然返回非 0）。destroy also
                // closes the probe's three pipes.
                (proc.exitValue() == 0).also { proc.destroy() }
            } else {
                proc.destroy()
                // A probe that has not exited within 3 seconds counts as not granted, and that
                // result is cached like any other.
                false
            }
        } catch (_: Exception) {
            // If exec fails, for example because no su binary can be found, the result is also
            // false.
            false
        }
        val cost = SystemClock.elapsedRealtime() - t0
        Log.d(TAG, "su 探测结束，结果=$granted，用时 ${cost}ms")
        // The outcome is kept for the rest of the process lifetime.
        suGranted = granted
        return granted
    }

    /** 判断 USB 调试（adb）是否开启；可调试构建不上报 */
    private fun isAdbEnabled(context: Context): Boolean {
        // Debuggable builds never report TAG_ADB_ENABLED, whatever the setting says.
        if (isDebuggable(context)) return false
        return try {
            // The default of 0 means a missing setting reads as disabled.
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
        } catch (_: Exception) {
            false
        }
    }

    /** 检测 Xposed / LSPosed 相关痕迹 */
    private fun isXposedInstalled(): Boolean {
        // Class.forName resolves against this object's class loader, so it hits only when the
        // class is reachable from this process.
        if (classPresent("de.robv.android.xposed.XposedBridge")) return true
        return HOOK_PACKAGES.any { File("/data/data/$it").exists() }
    }

    /** 检测 Magisk 相关痕迹：文件路径 + /proc/self/mounts 中的挂载特征 */
    private fun isMagiskInstalled(): Boolean {
        if (MAGISK_PATHS.any { File(it).exists() }) return true
        // fileContainsAny matches per line and ignores case.
        return fileContainsAny(File("/proc/self/mounts"), listOf("magisk"))
    }

    /** 检测多开 / 分身环境：应用 uid 与当前进程 uid 不一致，或进程命令行含克隆特征词 */
    private fun isVirtualEnvironment(context: Context): Boolean {
        val appUid = try {
            context.packageManager.getApplicationInfo(context.packageName, 0).uid
        } catch (_: Exception) {
            // Falling back to myUid makes the uid comparison below pass, which leaves the cmdline
            // test as the only check.
            Process.myUid()
        }
        if (appUid != Process.myUid()) return true
        return try {
            // cmdline is NUL-separated, and contains runs on the raw text, so a keyword inside any
            // argument counts.
            val cmdline = File("/proc/self/cmdline").readText()
            cmdline.let { text ->
                CLONE_PROCESS_KEYWORDS.any { text.contains(it, ignoreCase = true) }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 文件路径 + /proc/self/maps 注入痕迹 + 线程名三路合并检测 frida。
     * maps 文本由外层读取后传入，避免重复 IO。
     */
    private fun isFridaActive(selfMaps: String?): Boolean {
        // Each sub-check is timed on its own, so a slow one is logged under its own label as well
        // as under the outer step's label.
        if (timed("frida 路径") { FRIDA_PATHS.any { File(it).exists() } }) return true
        // selfMaps has already been lowercased by readSelfMaps, so a plain contains is enough.
        if (timed("frida maps") { selfMaps != null && FRIDA_MAPS_NEEDLES.any { it in selfMaps } }) return true
        return timed("frida 线程") {
            // A hit on any one thread name is enough, and the names are compared without regard to
            // case.
            threadNames().any { thread -> FRIDA_THREAD_NEEDLES.any { thread.contains(it, ignoreCase = true) } }
        }
    }

    /** 可调试构建视为正常不上报；否则检测调试器是否接入 */
    private fun isDebuggerConnected(context: Context): Boolean {
        if (isDebuggable(context)) return false
        return Debug.isDebuggerConnected()
    }

    /** 应用是否为可调试构建（ApplicationInfo.FLAG_DEBUGGABLE） */
    private fun isDebuggable(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    /**
     * 检测 Java 层 hook 框架：/proc/self/maps 中的注入痕迹。
     */
    private fun isHookFrameworkActive(selfMaps: String?): Boolean {
        // Any needle found anywhere in the text counts, whether or not it is part of a path.
        return selfMaps != null && HOOK_MAPS_NEEDLES.any { it in selfMaps }
    }

    /** 判断是否存在活跃 VPN 隧道（TRANSPORT_VPN） */
    private fun isVpnActive(context: Context): Boolean {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any network carrying TRANSPORT_VPN counts, even one that is not the default network.
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network)
                // getNetworkCapabilities can return null for a network that has gone away; null
                // counts as no VPN.
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 云手机判定：先查已知特征（Build 关键词 / 文件）；再以物理特征投票综合判定，
     * 至少 CLOUD_PHONE_MIN_VOTES 项命中才判为云手机。
     */
    private fun isCloudPhone(context: Context, selfMaps: String?): Boolean {
        val fields = buildFields()
        // A known marker settles the question by itself: one keyword or one file hit returns true
        // without any voting.
        if (fields.any { value -> CLOUD_PHONE_KEYWORDS.any { value.contains(it, ignoreCase = true) } }) {
            return true
        }
        if (CLOUD_PHONE_FILES.any { File(it).exists() }) return true

        val votes = cloudPhoneVotes(context, selfMaps)
        if (votes.isNotEmpty()) {
            Log.d(TAG, "云手机物理特征命中 $votes")
        }
        // Example: sensor and haptics votes give 2, which meets CLOUD_PHONE_MIN_VOTES and returns
        // true. A gpu vote alone gives 1 and returns false.
        return votes.size >= CLOUD_PHONE_MIN_VOTES
    }

    /** 云手机物理特征票数：每项命中即记一票，返回值为命中项列表，便于日志排查 */
    private fun cloudPhoneVotes(context: Context, selfMaps: String?): List<String> {
        val votes = mutableListOf<String>()
        // All four checks always run, so the logged list shows every feature that hit.
        if (fewSensors(context)) votes += "sensor"
        if (usesSoftwareRenderer(selfMaps)) votes += "gpu"
        if (lacksCameraAndTouch(context)) votes += "peripheral"
        if (lacksVibrator(context)) votes += "haptics"
        return votes
    }

    /** 传感器不超过两个且没有陀螺仪 */
    private fun fewSensors(context: Context): Boolean = try {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // A missing SensorManager gives an empty list, which votes yes: 0 <= 2 and there is no
        // gyroscope.
        val list = sm?.getSensorList(Sensor.TYPE_ALL).orEmpty()
        // Example: a device with only an accelerometer and a light sensor (two sensors, no
        // gyroscope) votes yes. Any device with three sensors does not vote.
        list.size <= 2 && list.none { it.type == Sensor.TYPE_GYROSCOPE }
    } catch (_: Exception) {
        false
    }

    /** 软件渲染器库出现在 /proc/self/maps 中 */
    private fun usesSoftwareRenderer(selfMaps: String?): Boolean {
        return selfMaps != null && SOFTWARE_RENDERERS.any { it in selfMaps }
    }

    /** 无摄像头且无多点触控屏（外设缺失） */
    private fun lacksCameraAndTouch(context: Context): Boolean {
        val pm = context.packageManager
        val hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        val hasTouch = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)
        // Both features must be missing; a device with a camera but no multitouch does not vote.
        return !hasCamera && !hasTouch
    }

    /** 无振动器（震动模块缺失） */
    private fun lacksVibrator(context: Context): Boolean = try {
        val vib = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        // A missing Vibrator service returns false here, unlike fewSensors, where a missing
        // service votes yes.
        vib != null && !vib.hasVibrator()
    } catch (_: Exception) {
        false
    }

    /** 参与关键词匹配的 Build 字段（null 视为空串） */
    private fun buildFields(): List<String> =
        listOf(
            Build.PRODUCT, Build.MANUFACTURER, Build.BRAND, Build.DEVICE,
            Build.MODEL, Build.HARDWARE, Build.FINGERPRINT, Build.BOARD,
            Build.BOOTLOADER, Build.HOST
        ).map { it.orEmpty() }

    /** 判断类是否可被解析 */
    private fun classPresent(name: String): Boolean =
        try {
            // forName also runs the class's static initializer when the class is found. Throwable
            // is caught because linkage errors can come out of loading as well.
            Class.forName(name)
            true
        } catch (_: Throwable) {
            false
        }

    /** 文件是否逐行包含任一关键词（不存在 / 读取失败即视为未命中） */
    private fun fileContainsAny(file: File, needles: List<String>): Boolean {
        return try {
            // This return leaves fileContainsAny directly from inside the try.
            if (!file.exists()) return false
            // use closes the reader even when any() stops at the first matching line.
            file.bufferedReader().use { reader ->
                reader.lineSequence().any { line ->
                    needles.any { line.contains(it, ignoreCase = true) }
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /** 读取当前进程全部线程名（/proc/self/task/<tid>/comm） */
    private fun threadNames(): List<String> {
        val dir = File("/proc/self/task")
        val tids = try {
            // File.list returns null when the directory cannot be read. The elvis below turns both
            // that case and an exception into an empty list.
            dir.list()
        } catch (_: Exception) {
            null
        } ?: return emptyList()
        return tids.mapNotNull { tid ->
            try {
                // comm ends with a newline, which trim removes. Threads that exit between the
                // listing and this read are dropped by mapNotNull.
                File(dir, "$tid/comm").readText().trim()
            } catch (_: Exception) {
                null
            }
        }
    }
}
