/*
 * Tracks the session's user ID and passes ad revenue events on to observers. init stores the
 * Android ID and starts an IO coroutine that copies each session's userId into currentUserId.
 * Whenever that ID changes to a non-blank value, it posts the ready listeners to the main thread.
 * Revenue listeners made by createRevenueListener pass each paid event to every registered
 * observer.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATAdRevenueListener
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 广告监听器中心：收益回调追踪 + 用户 ID 监听 + 广告本地参数构造。
 *
 * Application 启动时调 [init] 注入 Context，广告业务方通过：
 * - [addRevenueObserver] / [removeRevenueObserver]
 * - [onUserIdReady] 订阅
 * - [buildAdLocalExtra] / [createRevenueListener] 复用样板。
 */
object AdListeners {

    /** 广告收益回调的观察者。 */
    interface RevenueObserver {
        fun onRevenue(source: String, ecpm: Double, currency: String?, showId: String?)
    }

    /**
     * Copy-on-write list, so observers can be added or removed while a revenue callback is
     * iterating over it.
     */
    private val revenueObservers = CopyOnWriteArrayList<RevenueObserver>()

    fun addRevenueObserver(observer: RevenueObserver) {
        revenueObservers.add(observer)
    }

    fun removeRevenueObserver(observer: RevenueObserver) {
        revenueObservers.remove(observer)
    }

    @Volatile private var deviceId: String = ""
    @Volatile private var currentUserId: String = ""

    /**
     * Keeps the running session collection so that a repeated init can cancel it before starting
     * another.
     */
    private var sessionCollector: Job? = null
    private val userReadyListeners = CopyOnWriteArrayList<() -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Application 内调用一次；可重复调用（重复调会重新订阅）。 */
    fun init(context: Context) {
        val app = context.applicationContext
        deviceId = try {
            Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        } catch (_: Exception) {
            ""
        }
        // Without this cancel, each extra init call would leave one more coroutine collecting the
        // session and firing listeners.
        sessionCollector?.cancel()
        sessionCollector = CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            SessionStore(app).session.collect { session ->
                val changed = session.userId != currentUserId
                currentUserId = session.userId
                if (changed && session.userId.isNotBlank()) {
                    mainHandler.post { userReadyListeners.forEach { it() } }
                }
            }
        }
    }

    /**
     * 注册"用户 ID 就绪"回调；若用户 ID 已就绪，立即在主线程回调一次。
     */
    fun onUserIdReady(listener: () -> Unit) {
        userReadyListeners.add(listener)
        // The listener also stays registered in this case, so it fires again on later ID changes.
        if (currentUserId.isNotBlank()) mainHandler.post { listener() }
    }

    /**
     * 构造 AdLocalExtra 透传参数：优先使用登录用户 ID，否则使用 Android ID。
     */
    fun buildAdLocalExtra(): Map<String, Any> {
        val extra = mutableMapOf<String, Any>()
        val uid = currentUserId
        // The logged-in ID wins over the device ID. If the user ID is blank and the Android ID is
        // empty, the map has no user_id key.
        if (uid.isNotBlank()) extra["user_id"] = uid
        else if (deviceId.isNotEmpty()) extra["user_id"] = deviceId
        return extra
    }

    /**
     * 构造收益回调 Listener：记录日志并通知所有收益观察者。
     */
    fun createRevenueListener(tag: String, adType: String, source: String): ATAdRevenueListener =
        object : ATAdRevenueListener {
            override fun onAdRevenuePaid(adInfo: ATAdInfo) {
                // Each read from the ad info is guarded, so a throwing ecpm getter reports 0.0
                // instead of aborting the callback.
                val ecpm = try { adInfo.ecpm } catch (_: Exception) { 0.0 }
                val currency = try { adInfo.currency } catch (_: Exception) { null }
                val showId = safeShowId(adInfo)
                Log.d(tag, "$adType 收益回调 source=$source ecpm=$ecpm showId=$showId")
                // A failing observer is logged and skipped, so the remaining observers still
                // receive the event.
                revenueObservers.forEach { observer ->
                    try {
                        observer.onRevenue(source, ecpm, currency, showId)
                    } catch (t: Exception) {
                        Log.w(tag, "收益观察者处理失败 source=$source", t)
                    }
                }
            }
        }

    /** 读取 showId，出现异常时返回 null。 */
    private fun safeShowId(adInfo: ATAdInfo): String? = try {
        adInfo.showId
    } catch (_: Exception) {
        null
    }
}
