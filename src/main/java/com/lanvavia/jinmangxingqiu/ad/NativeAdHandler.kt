/*
 * Runs one native-ad carousel per ad source name, each held in a Session with its own ATNative,
 * Timer and optional container. startCarousel sends a first request and starts a timer whose
 * ticks, like the load callbacks, are posted to the main looper before they touch the session.
 * handleLoaded keeps only template-rendered ads, and swap puts the new ad in place of the current
 * one and destroys the old one. Containers live in their own map, so a view attached before
 * startCarousel is picked up later. render draws the current ad into the container once. pause and
 * resume cancel and rebuild the timer, and stopCarousel and release tear everything down.
 */
package com.lanvavia.jinmangxingqiu.ad

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.anythink.core.api.ATAdInfo
import com.anythink.core.api.AdError
import com.anythink.nativead.api.ATNative
import com.anythink.nativead.api.ATNativeAdView
import com.anythink.nativead.api.ATNativeEventListener
import com.anythink.nativead.api.ATNativeNetworkListener
import com.anythink.nativead.api.ATNativePrepareInfo
import com.anythink.nativead.api.NativeAd
import java.util.Timer
import java.util.TimerTask

/**
 * 信息流轮播管理器：按广告源周期性刷新信息流广告。
 * 使用 ATNative 模板渲染。
 */
class NativeAdHandler(private val tag: String) {

    companion object {
        /** 信息流广告位ID */
        private const val NATIVE_PLACEMENT_ID = "YOUR_NATIVE_PLACEMENT_ID"

        /** 轮询间隔（ms）：每 30 秒尝试刷新一次 */
        private const val CAROUSEL_INTERVAL_MS = 30_000L
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** 广告源名称 -> 轮播会话 */
    private val sessions = mutableMapOf<String, Session>()

    /** 广告源名称 -> 挂载容器（等待广告回调时暂存，加载完成后立即渲染） */
    private val containers = mutableMapOf<String, ATNativeAdView>()

    /**
     * 启动信息流轮播：加载当前广告源，并周期性尝试加载下一条补充轮播。
     */
    fun startCarousel(context: Context, adWidth: Int, adHeight: Int, adSource: String) {
        // Restarting a source first tears down its existing session, so each source has at most
        // one ATNative and one timer.
        stopCarousel(adSource)
        if (NATIVE_PLACEMENT_ID.isBlank()) {
            Log.w(tag, "信息流广告位ID未配置，跳过: $adSource")
            return
        }
        // The listener captures only adSource, and the handlers look the session up again, so
        // callbacks that arrive after stopCarousel find no session and return.
        val atNative = ATNative(context, NATIVE_PLACEMENT_ID, object : ATNativeNetworkListener {
            override fun onNativeAdLoaded() {
                mainHandler.post { handleLoaded(adSource) }
            }

            override fun onNativeAdLoadFail(adError: AdError) {
                mainHandler.post { handleLoadFail(adSource, adError) }
            }
        })

        val session = Session(atNative, adWidth, adHeight)
        sessions[adSource] = session
        // Reuses a container attached before the carousel started.
        containers[adSource]?.let { session.container = it }
        requestNext(adSource)
        // The first tick comes 30,000 ms after the start, because requestNext above already covers
        // the initial load.
        schedule(session, adSource)
    }

    /**
     * 调用方在展示完成后把容器交给轮播管理器：已加载的广告会被立即渲染，后续更新也会渲染到此容器。
     */
    fun attachContainer(adSource: String, container: ATNativeAdView) {
        containers[adSource] = container
        val session = sessions[adSource] ?: return
        session.container = container
        // Clearing rendered defeats the identity check in render, so the current ad is drawn again
        // into the new view.
        session.rendered = null // 容器变化，强制重新挂载
        render(session)
    }

    /**
     * 移除容器，避免向废弃 View 渲染广告。
     */
    fun detachContainer(adSource: String, container: ATNativeAdView) {
        // Compares by reference, so a stale view detaching after a newer one was attached for the
        // same source leaves the newer one in place.
        if (containers[adSource] !== container) return
        containers.remove(adSource)
        sessions[adSource]?.takeIf { it.container === container }?.let {
            // 停止渲染到该容器，避免释放 current 广告
            it.container = null
            it.rendered = null
        }
        container.removeAllViews()
    }

    /**
     * 暂停轮播：取消定时任务，并通知当前广告源onPause
     */
    fun pauseCarousel(adSource: String) {
        sessions[adSource]?.let { session ->
            session.timer?.cancel()
            session.timer = null
            // Pausing keeps the current ad alive, and a request already in flight can still land
            // and swap it in.
            session.current?.onPause()
        }
    }

    /**
     * 恢复轮播：重新开始定时任务，并通知当前广告源onResume
     */
    fun resumeCarousel(adSource: String) {
        val session = sessions[adSource] ?: return
        if (session.destroyed) return
        // Only a paused session gets a new timer; a running timer is left alone, so no second
        // Timer is created.
        if (session.timer == null) {
            session.current?.onResume()
            schedule(session, adSource)
        }
    }

    /**
     * 停止指定广告组的轮播：销毁 current 广告与 ATNative。
     */
    fun stopCarousel(adSource: String) {
        val session = sessions.remove(adSource) ?: return
        session.destroyed = true
        session.timer?.cancel()
        session.timer = null
        session.container?.removeAllViews()
        session.container = null
        session.current?.destory()
        session.current = null
        session.rendered = null
        session.atNative.destroyAd()
    }

    /**
     * Each call creates a new Timer; run() executes on the timer thread, and posting moves
     * requestNext to the main thread.
     */
    private fun schedule(session: Session, adSource: String) {
        session.timer = Timer().apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    mainHandler.post { requestNext(adSource) }
                }
            }, CAROUSEL_INTERVAL_MS, CAROUSEL_INTERVAL_MS)
        }
    }

    private fun requestNext(adSource: String) {
        val session = sessions[adSource] ?: return
        if (session.destroyed) return
        // 上一次请求未返回超过超时阈值则视为丢失
        if (session.requesting) {
            // A pending request younger than the timeout makes this tick a no-op; an older one is
            // treated as lost and a new request is sent anyway.
            if (System.currentTimeMillis() - session.requestedAt < AdConfig.NATIVE_CAROUSEL_REQUEST_TIMEOUT_MS) return
            Log.w(tag, "信息流轮播请求超时未回调，作废重发: $adSource")
        }
        session.requesting = true
        session.requestedAt = System.currentTimeMillis()
        try {
            // Before each request, the width and height given to startCarousel are added to the
            // extras map under key_width and key_height.
            session.atNative.setLocalExtra(
                AdListeners.buildAdLocalExtra()
                    .plus("key_width" to session.width)
                    .plus("key_height" to session.height)
            )
            session.atNative.makeAdRequest()
        } catch (e: Exception) {
            Log.e(tag, "信息流轮播请求失败: $adSource", e)
            // Clearing the flag lets the next tick retry at once instead of waiting out the
            // timeout.
            session.requesting = false
        }
    }

    private fun handleLoaded(adSource: String) {
        val session = sessions[adSource] ?: return
        if (session.destroyed) return
        // Cleared before the checks below, so an empty or rejected result still frees the next
        // tick.
        session.requesting = false

        val nativeAd = session.atNative.nativeAd
        if (nativeAd == null) {
            Log.w(tag, "信息流回调成功但取不到广告对象: $adSource")
            return
        }
        // A rejected ad is destroyed, and the previous current ad stays in its container.
        if (!nativeAd.isNativeExpress) {
            // 仅支持模板渲染；自渲染素材丢弃
            nativeAd.destory()
            Log.w(tag, "广告位返回自渲染素材，当前仅支持模板渲染: $adSource")
            return
        }
        nativeAd.setAdRevenueListener(AdListeners.createRevenueListener(tag, "信息流", adSource))
        // All event callbacks are empty.
        nativeAd.setNativeEventListener(object : ATNativeEventListener {
            override fun onAdImpressed(view: ATNativeAdView, adInfo: ATAdInfo) {}
            override fun onAdClicked(view: ATNativeAdView, adInfo: ATAdInfo) {}
            override fun onAdVideoStart(view: ATNativeAdView) {}
            override fun onAdVideoProgress(view: ATNativeAdView, progress: Int) {}
            override fun onAdVideoEnd(view: ATNativeAdView) {}
        })
        swap(session, nativeAd)
    }

    private fun handleLoadFail(adSource: String, adError: AdError) {
        // For a source with no session, only the log line runs.
        sessions[adSource]?.requesting = false
        Log.e(tag, "信息流加载失败: ${adError.fullErrorInfo}, 来源: $adSource")
    }

    /**
     * 用新广告替换旧广告，并（如有）挂载到UI容器
     */
    private fun swap(session: Session, next: NativeAd) {
        // 停止渲染到旧容器，然后销毁旧广告
        session.container?.removeAllViews()
        // The old ad is destroyed only after its views leave the container.
        session.current?.destory()
        session.current = next
        // Reset so that render draws the new ad.
        session.rendered = null
        render(session)
    }

    /**
     * 将当前广告渲染到容器（如果存在且尚未渲染）
     */
    private fun render(session: Session) {
        val container = session.container ?: return
        val ad = session.current ?: return
        // If this ad is already drawn into this container, nothing is redrawn.
        if (session.rendered === ad) return
        // 模板渲染：先清空容器，再渲染
        container.removeAllViews()
        // The template view is rendered into the container first, and then prepare runs with an
        // empty ATNativePrepareInfo.
        ad.renderAdContainer(container, null)
        ad.prepare(container, ATNativePrepareInfo())
        session.rendered = ad
    }

    /**
     * 释放所有资源
     */
    fun release() {
        // The keys are copied because stopCarousel removes entries from sessions, and iterating
        // the live key set would throw ConcurrentModificationException.
        sessions.keys.toList().forEach { stopCarousel(it) }
        containers.clear()
        // Drops posted requests and load callbacks that have not run yet.
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 信息流轮播会话类
     */
    private class Session(
        val atNative: ATNative,
        val width: Int,
        val height: Int
    ) {
        var current: NativeAd? = null           // 当前展示的广告
        var rendered: NativeAd? = null           // 已渲染的广告（避免重复渲染）
        var container: ATNativeAdView? = null    // UI容器
        var timer: Timer? = null                 // 轮播定时器
        var requesting: Boolean = false          // 是否正在请求
        /**
         * Checked against AdConfig.NATIVE_CAROUSEL_REQUEST_TIMEOUT_MS in requestNext.
         */
        var requestedAt: Long = 0L               // 请求发起时间
        var destroyed: Boolean = false           // 是否已销毁
    }
}
