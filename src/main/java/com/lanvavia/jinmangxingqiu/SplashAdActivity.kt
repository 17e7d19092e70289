/*
 * Runs the app's start screen: it shows a plain branded placeholder, asks for privacy consent if
 * it has not been given, then runs a device risk check and brings up the ad SDK before loading a
 * splash ad. runStartFlow keeps the shared flags for this sequence in local variables captured by
 * nested functions, and the first of three outcomes to claim the resolved flag wins: the risk
 * block page, the ad path, or a 15-second fallback to MainActivity. The ad path asks for
 * permissions when needed, then calls initSplashAd, and every ad outcome ends in jumpToMain.
 */
package com.lanvavia.jinmangxingqiu

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope

import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.ATNetworkConfirmInfo
import com.anythink.core.api.AdError
import com.anythink.splashad.api.ATSplashAd
import com.anythink.splashad.api.ATSplashAdExtraInfo
import com.anythink.splashad.api.ATSplashExListener
import com.lanvavia.jinmangxingqiu.ad.AdListeners
import com.lanvavia.jinmangxingqiu.data.local.PrivacyStore
import com.lanvavia.jinmangxingqiu.risk.RiskBlockType
import com.lanvavia.jinmangxingqiu.risk.RiskControlManager
import com.lanvavia.jinmangxingqiu.ui.PrivacyPolicyDialog
import com.lanvavia.jinmangxingqiu.utils.PermissionManager

import kotlinx.coroutines.launch

import org.koin.android.ext.android.inject

class SplashAdActivity : ComponentActivity() {

    private val TAG = "SplashAdActivity"
    /**
     * Held as a field so the load callback can check readiness and show the ad, and so onDestroy
     * can detach its listeners.
     */
    private var mSplashAd: ATSplashAd? = null
    private lateinit var permissionManager: PermissionManager
    private val privacyStore: PrivacyStore by inject()
    private val riskControlManager: RiskControlManager by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before setContent because proceedAd, reached from the composition, calls
        // requestAllPermissions on it.
        permissionManager = PermissionManager(this)

        setContent {
            val scope = rememberCoroutineScope()
            var showPrivacy by remember { mutableStateOf(false) }

            // Keyed on Unit, so the consent check runs once when the content first composes, not
            // on each recomposition.
            LaunchedEffect(Unit) {
                if (privacyStore.isAgreed()) {
                    runStartFlow()
                } else {
                    showPrivacy = true
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding(),
                contentAlignment = Alignment.Center
            ) {
                SplashAdScreen()
            }

            if (showPrivacy) {
                // onAgree writes the consent in a coroutine but does not wait for it before
                // starting the flow, so the flow begins even while the write is still pending.
                PrivacyPolicyDialog(
                    canDismiss = true,
                    onAgree = {
                        scope.launch { privacyStore.setAgreed(true) }
                        showPrivacy = false
                        runStartFlow()
                    },
                    onExit = { finish() }
                )
            }
        }
    }

    /**
     * 启动流程的单一收口。设备自检与"初始化隐私敏感 SDK → 广告 SDK 就绪"严格串行：
     *  - 自检发现设备异常：直接跳拦截页，不初始化广告 SDK、不加载开屏广告；
     *  - 自检通过：拉起广告 SDK，SDK 就绪后才加载 / 展示开屏广告。
     * 自检耗时同样计入下方 15 秒兜底，超时直接进首页且不初始化广告 SDK。
     */
    private var flowStarted = false
    /**
     * The flowStarted guard makes a second call a no-op, so the LaunchedEffect path and the dialog
     * path cannot both start the flow.
     */
    private fun runStartFlow() {
        if (flowStarted) return
        flowStarted = true
        // All flags below belong to this one call and are shared only through the nested functions
        // and the two callbacks that capture them.
        val app = application as JinmangApp
        val t0 = SystemClock.elapsedRealtime()
        var sdkStarted = false
        var sdkReady = false
        var resolved = false
        // 设备自检是否已完成
        var riskCheckDone = false
        var block: RiskBlockType? = null

        // Sets resolved before switching to the UI thread, so a later maybeStart or the fallback
        // timer does nothing.
        fun proceedBlocked(type: RiskBlockType) {
            resolved = true
            Log.w(TAG, "自检命中 $type，用时 ${SystemClock.elapsedRealtime() - t0}ms，直接拦截")
            runOnUiThread {
                startActivity(RiskBlockActivity.intent(this, type))
                finish()
            }
        }

        fun proceedAd() {
            resolved = true
            Log.d(TAG, "自检通过，用时 ${SystemClock.elapsedRealtime() - t0}ms，拉起开屏广告")
            runOnUiThread {
                if (PermissionManager.needRequestPermission()) {
                    permissionManager.requestAllPermissions { _, _ -> initSplashAd() }
                } else {
                    initSplashAd()
                }
            }
        }

        // Waits for the risk check in every case. A blocking result wins at once, a clean result
        // also needs the SDK ready callback, and sdkReady arriving first simply waits for the
        // check to call here.
        fun maybeStart() {
            if (resolved) return
            if (riskCheckDone && block != null) return proceedBlocked(block!!)
            if (riskCheckDone && sdkReady) proceedAd()
        }

        // The sdkStarted guard keeps the SDK init callback from being registered twice.
        fun startSdk() {
            if (sdkStarted) return
            sdkStarted = true
            // 注册广告 SDK 就绪回调，再初始化隐私敏感 SDK
            app.addAdSDKInitCallback {
                sdkReady = true
                Log.d(TAG, "广告 SDK 就绪，用时 ${SystemClock.elapsedRealtime() - t0}ms")
                maybeStart()
            }
            app.initPrivacySensitiveSDKs()
        }

        // Runs the suspending check on the activity's lifecycle scope, so it is cancelled if the
        // activity is destroyed.
        lifecycleScope.launch {
            val result = riskControlManager.check()
            block = result
            riskCheckDone = true
            Log.d(TAG, "设备自检完成，用时 ${SystemClock.elapsedRealtime() - t0}ms，判定=$result")
            // 自检通过才拉起广告 SDK；命中拦截而兜底已放行时，仍跳转拦截页
            if (result == null) {
                startSdk()
            } else if (resolved) {
                runOnUiThread {
                    startActivity(RiskBlockActivity.intent(this@SplashAdActivity, result))
                    finish()
                }
            }
            // If the check blocked the device and nothing has resolved yet, this call routes to
            // proceedBlocked.
            maybeStart()
        }

        // 兜底：启动流程未在 15 秒内就绪则直接进首页，避免用户卡在 Splash
        Handler(Looper.getMainLooper()).postDelayed({
            if (resolved) return@postDelayed
            resolved = true
            Log.w(TAG, "启动流程未在 15 秒内就绪，直接进首页且不初始化广告 SDK；自检已完成=$riskCheckDone，判定=$block")
            jumpToMain()
        }, 15_000L)
    }

    /**
     * The ad area takes 85% of the longer side. For example, 1080x2400 in portrait gives
     * 1080x2040, and 2400x1080 in landscape gives 2040x1080. These sizes are passed to the SDK as
     * key_width and key_height.
     */
    private fun initSplashAd() {
        val config = resources.configuration
        val dm = this.resources.displayMetrics
        val widthPx: Int
        val heightPx: Int
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            widthPx = (dm.widthPixels * 0.85).toInt()
            heightPx = dm.heightPixels
        } else {
            widthPx = dm.widthPixels
            heightPx = (dm.heightPixels * 0.85).toInt()
        }

        mSplashAd = ATSplashAd(
            this,
            "YOUR_SPLASH_PLACEMENT_ID",
            object : ATSplashExListener {
                override fun onAdLoaded(isTimeout: Boolean) {
                    // A load after the timeout is ignored: onAdLoadTimeout has already gone on.
                    if (isTimeout) return
                    // The ad is shown in the window's content view, on top of the Compose
                    // placeholder; if the ad is not ready after loading, the user goes straight to
                    // MainActivity.
                    if (mSplashAd?.isAdReady == true) {
                        val container =
                            window.decorView.findViewById<View>(android.R.id.content) as ViewGroup
                        mSplashAd?.show(this@SplashAdActivity, container)
                    } else {
                        jumpToMain()
                    }
                }

                override fun onAdLoadTimeout() {
                    jumpToMain()
                }

                override fun onAdShow(entity: ATAdInfo) {}

                override fun onAdClick(entity: ATAdInfo) {}

                // Closing the ad, whether by skip or countdown, is the normal route out of the
                // splash screen.
                override fun onAdDismiss(entity: ATAdInfo, splashAdExtraInfo: ATSplashAdExtraInfo) {
                    jumpToMain()
                }

                override fun onDeeplinkCallback(entity: ATAdInfo, isSuccess: Boolean) {}

                override fun onDownloadConfirm(
                    context: Context,
                    adInfo: ATAdInfo,
                    networkConfirmInfo: ATNetworkConfirmInfo
                ) {
                }

                override fun onNoAdError(adError: AdError) {
                    Log.e(TAG, "开屏广告加载失败: ${adError.fullErrorInfo}")
                    jumpToMain()
                }

                override fun onSplashAdReward(adInfo: ATAdInfo) {}
            },
            5000
        )

        // The shared extras are copied into a mutable map so the size keys can be added without
        // changing the map AdListeners returns.
        val localExtra = AdListeners.buildAdLocalExtra().toMutableMap()
        localExtra["key_width"] = widthPx
        localExtra["key_height"] = heightPx
        mSplashAd?.setLocalExtra(localExtra)
        mSplashAd?.setAdRevenueListener(AdListeners.createRevenueListener(TAG, "开屏", "splash"))
        mSplashAd?.loadAd()
    }

    /**
     * Every ad outcome and the fallback timer converge here; finish removes the splash screen from
     * the back stack.
     */
    private fun jumpToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    /**
     * Clears every listener on the ad so the SDK holds no callbacks into this destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        mSplashAd?.apply {
            setAdListener(null)
            setAdDownloadListener(null)
            setAdSourceStatusListener(null)
            setAdMultipleLoadedListener(null)
        }
    }

    @Composable
    private fun SplashAdScreen() {
        Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
            Text(
                text = stringResource(R.string.app_name),
                color = Color.Black,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
