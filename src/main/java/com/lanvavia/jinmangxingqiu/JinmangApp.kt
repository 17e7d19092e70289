/*
 * Sets up the app process: it starts Koin, keeps the risk-control manager, tracks the foreground
 * activity and starts the notification socket. Ad SDK setup, periodic risk checks and ADB watching
 * wait until initPrivacySensitiveSDKs is called. Risk blocks reach the user in two ways: a
 * collector on the manager's block flow, and a recheck each time the app comes back to the
 * foreground. Both open RiskBlockActivity on the current activity, but they skip the splash and
 * block screens.
 */
package com.lanvavia.jinmangxingqiu

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

import com.anythink.core.api.ATSDK
import com.lanvavia.jinmangxingqiu.ad.AdListeners
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.data.socket.NotificationSocketClient
import com.lanvavia.jinmangxingqiu.di.appModule
import com.lanvavia.jinmangxingqiu.risk.RiskControlManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

/**
 * 风控巡检间隔：5分钟
 */
internal const val RISK_PATROL_INTERVAL_MS: Long = 5 * 60 * 1000L

class JinmangApp : Application() {
  /**
   * This is set only at the end of initTakuSDK. It decides whether addAdSDKInitCallback runs a
   * callback at once or queues it.
   */
  private var isAdSDKInitialized: Boolean = false

  /** 等待广告SDK初始化完成的回调队列 */
  private val adSDKInitCallbacks: MutableList<() -> Unit> = mutableListOf()

  private var currentActivity: Activity? = null

  /**
   * This rises in onActivityStarted and falls in onActivityStopped. A change from 0 to 1 marks an
   * entry to the foreground, and that includes the first launch.
   */
  private var startedActivityCount: Int = 0

  /**
   * onActivityStarted sets this, and the next onActivityResumed clears it. So each entry to the
   * foreground triggers exactly one recheck.
   */
  private var returnedToForeground: Boolean = false

  /**
   * The SupervisorJob keeps one failing child, such as the patrol loop, from cancelling the block
   * collector.
   */
  private val applicationScope: CoroutineScope =
      CoroutineScope(Dispatchers.Default + SupervisorJob())

  private lateinit var riskControlManager: RiskControlManager

  override fun onCreate() {
    super.onCreate()
    val koin = startKoin {
      androidLogger()
      androidContext(this@JinmangApp)
      modules(appModule)
    }.koin
    // This must be assigned before observeRiskBlock or initPrivacySensitiveSDKs reads the lateinit
    // field.
    riskControlManager = koin.scopeRegistry.rootScope.get()
    // 其余初始化放onCreate
    trackCurrentActivity()
    observeRiskBlock()
    // WS初始化
    val webSocket = koin.scopeRegistry.rootScope.get<NotificationSocketClient>()
    webSocket.start()
  }

  public fun initPrivacySensitiveSDKs() {
    // A second call skips all setup, including the patrol loop and the ADB watch.
    if (isAdSDKInitialized) return
    initTakuSDK()
    AdManager.getInstance().init(this)
    AdListeners.onUserIdReady { onAdUserIdReady() }
    startRiskPatrol()
    riskControlManager.startAdbWatch()
  }

  private fun startRiskPatrol() {
      applicationScope.launch {
        // The first check runs after 300,000 ms, and later checks follow at the same interval.
        // Nothing here cancels the loop.
        delay(RISK_PATROL_INTERVAL_MS)
        while (true) {
          riskControlManager.check()
          delay(RISK_PATROL_INTERVAL_MS)
        }
      }
  }

  /**
   * 回前台重判：调用 [RiskControlManager.recheck]，
   * 仅当重判结论非空且与重判前的 block 相同时才在此拉起拦截页。
   */
  private fun recheckOnForeground(activity: Activity) {
    if (activity is SplashAdActivity || activity is RiskBlockActivity) return
    applicationScope.launch {
      // The block state is captured before the recheck so the result can be compared with it.
      val beforeBlock = riskControlManager.block.value
      val immediate = riskControlManager.recheck()
      Log.d("JinmangApp", "回到前台重判，结果=$immediate")
      // If the recheck is null, or differs from the earlier block, this method opens nothing.
      if (immediate == null || immediate != beforeBlock) return@launch
      activity.startActivity(RiskBlockActivity.intent(activity, immediate))
    }
  }

  private fun trackCurrentActivity() {
    registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

      override fun onActivityStarted(activity: Activity) {
        startedActivityCount++
        if (startedActivityCount == 1) {
          returnedToForeground = true
        }
      }

      override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        if (returnedToForeground) {
          returnedToForeground = false
          recheckOnForeground(activity)
        }
      }

      override fun onActivityPaused(activity: Activity) {
        // The identity check keeps a late pause from clearing an activity that resumed since then.
        if (currentActivity === activity) {
          currentActivity = null
        }
      }

      override fun onActivityStopped(activity: Activity) {
        startedActivityCount--
      }

      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  private fun observeRiskBlock() {
    applicationScope.launch {
      // Null states are filtered out. A block is dropped, not retried, when no activity is current
      // or the splash or block screen is showing.
      riskControlManager.block.filterNotNull().collect { type ->
        val activity = currentActivity
        if (activity == null ||
            activity is SplashAdActivity ||
            activity is RiskBlockActivity
        ) {
          return@collect
        }
        activity.startActivity(RiskBlockActivity.intent(activity, type))
      }
    }
  }

  /** 用户 ID 就绪后：重置激励视频与插屏广告 */
  private fun onAdUserIdReady() {
    AdManager.getInstance().resetRewardVideoAds()
    AdManager.getInstance().resetInterstitialAds()
  }

  private fun initTakuSDK() {
    AdListeners.init(this)
    ATSDK.setNetworkLogDebug(true)
    ATSDK.integrationChecking(applicationContext)
    ATSDK.setPersonalizedAdStatus(1)
    ATSDK.init(applicationContext, "YOUR_TAKU_APP_ID", "YOUR_TAKU_APP_KEY")
    ATSDK.start()
    Log.d("JinmangApp", "Taku SDK 初始化完成")
    // The flag is set before the queue is drained. Callbacks that call addAdSDKInitCallback then
    // run at once and do not add to the list being iterated.
    isAdSDKInitialized = true
    for (callback in adSDKInitCallbacks) {
      // Each callback is isolated, so one that throws does not stop the rest.
      try {
        callback()
      } catch (e: Exception) {
        Log.e("JinmangApp", "执行广告初始化回调出错", e)
      }
    }
    // Clearing the list ensures that each queued callback runs only once.
    adSDKInitCallbacks.clear()
  }

  /**
   * 添加广告SDK初始化完成回调
   * 如果SDK已经初始化完成，会立即执行；
   * 否则加入队列，等SDK初始化完成后执行
   */
  fun addAdSDKInitCallback(callback: () -> Unit) {
    if (isAdSDKInitialized) {
      // SDK已初始化，立即执行
      try {
        callback()
      } catch (e: Exception) {
        Log.e("JinmangApp", "执行广告初始化回调出错", e)
      }
    } else {
      // SDK未初始化，加入队列等待
      adSDKInitCallbacks.add(callback)
    }
  }

  fun isAdSdkReady(): Boolean = isAdSDKInitialized
}
