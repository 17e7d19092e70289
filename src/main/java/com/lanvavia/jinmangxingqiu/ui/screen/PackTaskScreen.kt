/*
 * Shows a reward screen where a stacked gold count rolls up to the server value, a reward video
 * can be watched to speed accumulation, and the accrued reward can be claimed; every size is
 * scaled from a 412-wide design. The pack state is fetched once on entry, and the goldRoll
 * animation then follows each new goldNum. Revenue callbacks from the native and banner slots
 * schedule delayed impression reports. A report is dropped if no touch arrived within the server's
 * idle pause; otherwise it is followed by several state refreshes. MutableState holders are handed
 * to the ad callback classes and helpers, so they update the UI from outside the composable.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.anythink.banner.api.ATBannerView
import com.anythink.nativead.api.ATNativeAdView
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.ad.AdFailReason
import com.lanvavia.jinmangxingqiu.ad.AdListeners
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.model.PackTaskStateVo
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import com.lanvavia.jinmangxingqiu.ui.component.AppLoadingOverlay
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.puHuiTiRegularFamily
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.currentKoinScope

/**
 * Every change of goldNum rolls linearly over this time, however large the jump: going from 0 to
 * 1000 advances about 2 coins per ms.
 */
private const val GOLD_ROLL_DURATION_MS = 500
/**
 * One full drop cycle. Each of the coins is offset by 1/COIN_DROP_COUNT of it, so with 6 coins
 * they start 220 ms apart.
 */
private const val COIN_DROP_CYCLE_MS = 1320
/**
 * The part of a cycle a coin is visible: 0.68 × 1320 ≈ 898 ms falling, and the remaining ≈ 422 ms
 * hidden because phase exceeds 1.
 */
private const val COIN_DROP_FALL_FRACTION = 0.68f
private const val COIN_DROP_COUNT = 6

/**
 * 叠金币换奖励页面（按设计稿宽 412 等比缩放）。
 */
@Composable
fun PackTaskScreen(modifier: Modifier = Modifier, onBack: () -> Unit = {}) {
    // remember is keyed on the Koin scope, so dependencies are looked up again only if the scope
    // itself changes.
    val scope = currentKoinScope()
    val sessionStore = remember(scope) { scope.get<SessionStore>() }
    // Shows a default UserSession until the store emits, and collects only while the lifecycle is
    // at least STARTED.
    val session by sessionStore.session.collectAsStateWithLifecycle(initialValue = UserSession())
    val repository = remember(scope) { scope.get<PackTaskRepository>() }
    val coinSound = remember(scope) { scope.get<SoundEffectPlayer>() }
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    val adManager = remember { AdManager.getInstance() }

    // The MutableState object is kept, not just the delegate, so it can be passed to helpers and
    // ad callbacks that write it outside composition; claimingState, hintState, adLoadingState and
    // addUpState follow the same pattern.
    val packState = remember { mutableStateOf(PackTaskStateVo()) }
    var state by packState
    val claimingState = remember { mutableStateOf(false) }
    var claiming by claimingState
    // The displayed gold as a float. It is snapped, not animated, to the first fetched value, so
    // the page never rolls up from 0 on open.
    val goldRoll = remember { Animatable(0f) }
    // Holds back the roll effect until the initial fetch has returned, whether it succeeded or
    // failed.
    var hasAnimated by remember { mutableStateOf(false) }
    // The time of the last touch. It starts at composition time, so the page counts as active when
    // opened; it is written by the pointer loop and read inside report coroutines.
    val lastActiveAtRef = remember { AtomicLong(System.currentTimeMillis()) }
    // One timestamp shared by every coin-sound path, so all of them see the same last-played time.
    val lastCoinClaimSoundAtRef = remember { AtomicLong(0L) }
    // The idle limit in ms, with a floor of 1 s: idlePauseSeconds 0 gives 1000, and 30 gives
    // 30000. rememberUpdatedState lets an already-running report coroutine read the latest value
    // instead of the one it captured.
    val idlePauseMsLive = rememberUpdatedState(state.idlePauseSeconds.coerceAtLeast(1L) * 1000L)
    val hintState = remember { mutableStateOf<String?>(null) }
    var hint by hintState
    /** 广告加载中 */
    val adLoadingState = remember { mutableStateOf(false) }
    var adLoading by adLoadingState
    // True while the add-gold reward ad flow runs; it disables the add button so a second ad can't
    // be started meanwhile.
    val addUpState = remember { mutableStateOf(false) }
    var addUp by addUpState
    // Reset to false before every add ad and handed to that ad's callback.
    val addRewardGrantedRef = remember { AtomicBoolean(false) }

    // These local wrappers bind the remembered state to the top-level helpers, so call sites stay
    // short.
    fun playCoinSoundOnce() = playCoinSoundOnce(lastCoinClaimSoundAtRef, coinSound)

    /** 服务端自动领取了金币时提示并播放金币音效。 */
    fun notifyAutoClaim(autoClaimedGold: Long?) =
        notifyAutoClaim(hintState, lastCoinClaimSoundAtRef, coinSound, autoClaimedGold)

    suspend fun refreshPackState() =
        refreshPackState(repository, packState, hintState, lastCoinClaimSoundAtRef, coinSound)

    /** 领取奖励并刷新状态。 */
    suspend fun submitClaim() {
        // Runs in coroutineScope after a claim tap. The button stays disabled during the request
        // because claiming is cleared only once a result has arrived.
        when (val result = repository.claimPackTask()) {
            is ApiResult.Success -> {
                val r = result.data
                // A rewarded result with goldAdded 50 shows "已领取 50 金币"; a null goldAdded shows 0.
                // A non-rewarded success shows the server message, or the fallback when it is
                // null.
                hint = if (r.rewarded) {
                    "已领取 ${r.goldAdded ?: 0L} 金币"
                } else {
                    r.message ?: "领取失败"
                }
            }
            is ApiResult.Error -> hint = result.message
        }
        claiming = false
        // Refreshing after the claim updates claimable and goldNum, so both the button colour and
        // the counter change.
        refreshPackState()
    }

    /** 按服务端返回的渠道列表过滤两个广告位的广告源。 */
    suspend fun applyAdSourceFilter() = applyAdSourceFilter(repository, adManager, context)

    LaunchedEffect(Unit) {
        when (val result = repository.getPackTask()) {
            is ApiResult.Success -> {
                // The snap comes before state is assigned. When the roll effect then runs for the
                // new goldNum, target and value are equal and no animation plays.
                goldRoll.snapTo(result.data.goldNum.toFloat())
                state = result.data
                notifyAutoClaim(result.data.autoClaimedGold)
                // Set on both branches, so refreshes made after a failed first load still animate.
                hasAnimated = true
            }
            is ApiResult.Error -> hasAnimated = true
        }
    }

    // Keyed on goldNum and hasAnimated. A new goldNum cancels a running roll, and the new roll
    // starts from the value currently displayed.
    LaunchedEffect(state.goldNum, hasAnimated) {
        if (!hasAnimated) return@LaunchedEffect
        val targetGold = state.goldNum.toFloat()
        // Skips starting an animation when the display already shows the target.
        if (targetGold != goldRoll.value) {
            goldRoll.animateTo(
                targetGold,
                animationSpec = tween(durationMillis = GOLD_ROLL_DURATION_MS, easing = LinearEasing)
            )
        }
    }

    // toInt truncates. Halfway through a roll from 100 to 150, goldRoll is 125.0 and the page
    // shows 125.
    val goldDisplay = goldRoll.value.toInt()

    // Runs once on entry; every completed impression report runs it again.
    LaunchedEffect(Unit) {
        applyAdSourceFilter()
    }

    // Keyed by ad source, so it holds at most one entry per slot. A finished job stays in the map
    // until it is replaced or the screen is disposed.
    val pendingReports = remember { ConcurrentHashMap<String, PendingReport>() }

    // 原生/横幅广告收益回调：每个广告位只保留最新一次展示的待上报任务
    DisposableEffect(Unit) {
        val observer = object : AdListeners.RevenueObserver {
            override fun onRevenue(source: String, ecpm: Double, currency: String?, showId: String?) {
                // Revenue from any other placement is ignored here.
                if (source != "pack_task_native" && source != "pack_task_banner") return
                // Without a showId an impression can't be deduplicated or reported.
                if (showId.isNullOrBlank()) return
                // A repeated callback for the same impression keeps the existing job, so its delay
                // is not restarted.
                if (pendingReports[source]?.showId == showId) return
                // A new impression on the same slot cancels the previous one's job. If that job is
                // already past its delay, cancellation takes effect at its next suspension point.
                pendingReports.remove(source)?.job?.cancel()
                // The banner reports immediately (0 ms), while the native slot waits 15 s before
                // the idle check.
                val gateMs = if (source == "pack_task_banner") BANNER_IMPRESSION_GATE_MS else IMPRESSION_GATE_MS
                // Launched in the composition's scope, so it is cancelled when the screen leaves
                // composition.
                val job = coroutineScope.launch {
                    delay(gateMs)
                    // 页面闲置超过服务端下发的暂停时长时不上报
                    if (System.currentTimeMillis() - lastActiveAtRef.get() > idlePauseMsLive.value) return@launch
                    repository.reportPackTask(showId, ecpm, currency)
                    // 等待服务端结算后刷新状态
                    for (retryMs in S2S_SETTLE_RETRY_MS) {
                        delay(retryMs)
                        refreshPackState()
                    }
                    applyAdSourceFilter()
                }
                pendingReports[source] = PendingReport(showId, job)
            }
        }
        AdListeners.addRevenueObserver(observer)
        // The observer is removed first so no new jobs are created, then every pending job is
        // cancelled.
        onDispose {
            AdListeners.removeRevenueObserver(observer)
            pendingReports.values.forEach { it.job?.cancel() }
            pendingReports.clear()
        }
    }

    val addGoldPosId = "pack_task_add_gold"
    val claimPosId = "pack_task_claim"

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Design-to-screen scale: a 412 dp width gives 1.0, and 360 dp gives about 0.874. Every
        // size below is multiplied by it.
        val s = maxWidth.value / 412f
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFE2E2E2))
                .pointerInput(Unit) {
                    // 任意触摸都视为页面活跃
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees each pointer event before the children do, and
                            // nothing is consumed, so buttons still receive their clicks; the loop
                            // ends when pointerInput is cancelled.
                            awaitPointerEvent(PointerEventPass.Initial)
                            lastActiveAtRef.set(System.currentTimeMillis())
                        }
                    }
                }
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // Layers the background column, arc image, foreground column and back icon; later
                // children draw on top.
                Box(modifier = Modifier.weight(1f, fill = true), contentAlignment = Alignment.TopStart) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        // A red panel 257 × s tall, fading to transparent towards the bottom.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((PANEL_HEIGHT * s).dp)
                                .background(
                                    Brush.verticalGradient(
                                        0f to Color(0xFFE33A24),
                                        0.5f to Color(0xB2E77879),
                                        1f to Color(0x00FBDDB3),
                                    )
                                )
                        )
                        Box(
                            modifier = Modifier
                                .padding(
                                    start = (68f * s).dp,
                                    top = (34f * s).dp,
                                    end = (68f * s).dp,
                                    bottom = (12f * s).dp
                                )
                                .fillMaxWidth()
                                .clip(RoundedCornerShape((5f * s).dp))
                                .background(Color(0xFFE33A24))
                                .clickable(enabled = !addUp) {
                                    // The add ad needs an Activity; if the context is not one,
                                    // only a hint is shown and addUp stays false.
                                    val activity = context as? Activity
                                    if (activity == null) {
                                        hint = AdFailReason.NO_ACTIVITY.userHint
                                        return@clickable
                                    }
                                    // Both flags are set before the ad calls, so the button and
                                    // loading overlay change at once. They are cleared only
                                    // through PackTaskAddAdCallback, which receives both states.
                                    addUp = true
                                    adLoading = true
                                    // Cleared before each show so a grant from an earlier ad does
                                    // not carry over.
                                    addRewardGrantedRef.set(false)
                                    // The same posId is used to init and then show, in that order.
                                    adManager.initRewardVideoAd(activity, null, addGoldPosId)
                                    // A reward polls the state until the S2S credit arrives;
                                    // closing without one only ends the add state.
                                    adManager.showRewardVideoAd(
                                        activity,
                                        PackTaskAddAdCallback(
                                            adLoadingState, addRewardGrantedRef, coroutineScope, packState,
                                            repository, hintState, lastCoinClaimSoundAtRef, coinSound, addUpState,
                                        ),
                                        addGoldPosId
                                    )
                                }
                                .padding(top = (8f * s).dp, bottom = (9f * s).dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "点我，加速叠加金币",
                                color = Color.Black,
                                fontSize = (20f * s).sp,
                                lineHeight = (24f * s).sp,
                                fontFamily = appFontFamily,
                                textAlign = TextAlign.Center
                            )
                        }
                        // The slot size in px is measured from this box. The carousel is started
                        // once with it, so later size changes are not passed on.
                        BoxWithConstraints(modifier = Modifier.fillMaxWidth().weight(1f)) {
                            PackTaskFeedAd(
                                slotWidthPx = with(LocalDensity.current) { maxWidth.roundToPx() },
                                slotHeightPx = with(LocalDensity.current) { maxHeight.roundToPx() },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // Reserves the banner's height plus the navigation bar, so the feed ad
                        // does not sit under the banner overlaid at the bottom.
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .navigationBarsPadding()
                                .height(BANNER_HEIGHT)
                        )
                    }

                    // A 104 × s tall arc placed at y = 153 × s, overlapping the lower part of the
                    // red panel.
                    Image(
                        painter = painterResource(id = R.drawable.bg_pack_task_arc),
                        contentDescription = null,
                        contentScale = ContentScale.FillBounds,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height((ARC_HEIGHT * s).dp)
                            .offset(y = (153f * s).dp)
                    )

                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                start = (107f * s).dp,
                                top = (41f * s).dp,
                                end = (53f * s).dp,
                            )
                    ) {
                        Box(modifier = Modifier.fillMaxWidth()) {
                            Box(modifier = Modifier.align(Alignment.TopStart), contentAlignment = Alignment.Center) {
                                // 四向偏移的黑字叠出描边，白字在最上层
                                val stroke = (1f * s).dp
                                // Four black copies offset by ±1 × s dp on each axis form the
                                // outline, and the white copy drawn last sits on top.
                                Text(
                                    text = "叠金币  换奖励",
                                    modifier = Modifier.offset(x = stroke),
                                    color = Color.Black,
                                    fontSize = (30f * s).sp,
                                    fontFamily = appFontFamily,
                                    lineHeight = (36f * s).sp
                                )
                                Text(
                                    text = "叠金币  换奖励",
                                    modifier = Modifier.offset(x = -stroke),
                                    color = Color.Black,
                                    fontSize = (30f * s).sp,
                                    fontFamily = appFontFamily,
                                    lineHeight = (36f * s).sp
                                )
                                Text(
                                    text = "叠金币  换奖励",
                                    modifier = Modifier.offset(y = stroke),
                                    color = Color.Black,
                                    fontSize = (30f * s).sp,
                                    fontFamily = appFontFamily,
                                    lineHeight = (36f * s).sp
                                )
                                Text(
                                    text = "叠金币  换奖励",
                                    modifier = Modifier.offset(y = -stroke),
                                    color = Color.Black,
                                    fontSize = (30f * s).sp,
                                    fontFamily = appFontFamily,
                                    lineHeight = (36f * s).sp
                                )
                                Text(
                                    text = "叠金币  换奖励",
                                    color = Color.White,
                                    fontSize = (30f * s).sp,
                                    fontFamily = appFontFamily,
                                    lineHeight = (36f * s).sp
                                )
                            }
                            // A blank userId falls back to the fixed text "00001".
                            Text(
                                text = "UID:${session.userId.ifBlank { "00001" }}",
                                fontSize = (8f * s).sp,
                                lineHeight = (8f * s).sp,
                                color = Color.White,
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = (10f * s).dp)
                            )
                        }

                        val density = LocalDensity.current
                        // Outline width for the digits, 2 × s sp converted to px, because Stroke
                        // takes pixels.
                        val digitStrokePx = with(density) { (s * 2f).sp.toPx() }

                        Row(
                            modifier = Modifier.padding(start = (16f * s).dp, top = (16f * s).dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "已叠加奖励：  ",
                                fontSize = (14f * s).sp,
                                lineHeight = (24f * s).sp,
                                color = Color.White
                            )
                            // Each digit is its own Box, with a black stroked glyph under a yellow
                            // filled one. A count of 1234 yields four boxes; a negative value
                            // would also emit its minus sign.
                            for (digit in goldDisplay.toString()) {
                                Box {
                                    Text(
                                        text = digit.toString(),
                                        fontSize = (20f * s).sp,
                                        lineHeight = (24f * s).sp,
                                        color = Color.Black,
                                        fontFamily = puHuiTiRegularFamily,
                                        style = TextStyle(drawStyle = Stroke(width = digitStrokePx))
                                    )
                                    Text(
                                        text = digit.toString(),
                                        fontSize = (20f * s).sp,
                                        lineHeight = (24f * s).sp,
                                        color = Color(0xFFF7D200),
                                        fontFamily = puHuiTiRegularFamily
                                    )
                                }
                            }
                            Text(
                                text = " 金币",
                                fontSize = (14f * s).sp,
                                lineHeight = (24f * s).sp,
                                color = Color.White
                            )
                        }

                        // Coin area 150 × s tall. The pile image is lifted 10 × s and the drop
                        // layer is drawn over it, then the button.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height((COIN_PILE_SIZE * s).dp)
                        ) {
                            Image(
                                painter = painterResource(id = R.drawable.bg_coin_pile),
                                contentDescription = null,
                                contentScale = ContentScale.FillBounds,
                                modifier = Modifier
                                    .align(Alignment.TopStart)
                                    .padding(start = (24f * s).dp)
                                    .offset(y = (-COIN_PILE_LIFT * s).dp)
                                    .size((COIN_PILE_SIZE * s).dp)
                            )
                            CoinDropLayer(s = s)

                            // Enabled only when the server reports claimable and no claim is in
                            // flight.
                            val canClaim = state.claimable && !claiming
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(
                                        start = (24f * s).dp,
                                        end = (78f * s).dp
                                    )
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(50))
                                    .background(if (canClaim) Color(0xFFF6C75B) else Color(0xFFBDBDBD))
                                    .clickable(enabled = canClaim) {
                                        // claiming is set before any async work, so a second tap
                                        // disables the button before the coroutine runs. Every
                                        // path leads back to false: through submitClaim,
                                        // onAdFailed, or closing without a reward.
                                        claiming = true
                                        val activity = context as? Activity
                                        // 空串判断恒不成立，目前总是直接提交领取
                                        if (activity != null && "".isNotBlank()) {
                                            adLoading = true
                                            adManager.initRewardVideoAd(activity, null, claimPosId)
                                            adManager.showRewardVideoAd(
                                                activity,
                                                PackTaskClaimAdCallback(
                                                    adLoadingState, Ref.BooleanRef(), coroutineScope, repository,
                                                    hintState, claimingState, packState, lastCoinClaimSoundAtRef, coinSound,
                                                ),
                                                claimPosId
                                            )
                                        } else {
                                            // Launched in the screen's scope; submitClaim clears
                                            // claiming and then refreshes state.
                                            coroutineScope.launch { submitClaim() }
                                        }
                                    }
                                    .padding(top = (6f * s).dp, bottom = (7f * s).dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = "点击领取奖励",
                                    fontSize = (14f * s).sp,
                                    lineHeight = (17f * s).sp,
                                    color = Color.Black,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }

                    // Placed last in the box so the back icon draws above the panels and images.
                    Icon(
                        painter = painterResource(id = R.drawable.ic_back),
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier
                            .padding(start = (27f * s).dp, top = (35f * s).dp)
                            .size(width = (20f * s).dp, height = (18f * s).dp)
                            .clickable(onClick = onBack)
                    )
                }
            }

            // Overlaid on the bottom, outside the Column; the spacer above keeps the feed ad clear
            // of it.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .navigationBarsPadding()
            ) {
                PackTaskBanner(modifier = Modifier.fillMaxWidth())
            }

            // 消息浮层覆盖在广告/背景之上
            HintOverlay(
                message = hint,
                fontFamily = appFontFamily,
                s = s,
                modifier = Modifier.align(Alignment.Center),
                onDismiss = { hint = null }
            )
            // Only the ad callbacks receive adLoadingState, so the overlay stays until one of them
            // clears it.
            if (adLoading) {
                AppLoadingOverlay(scale = s, text = "请求广告中…")
            }
        }
    }
}

/** 信息流原生广告轮播。 */
@Composable
internal fun PackTaskFeedAd(
    slotWidthPx: Int,
    slotHeightPx: Int,
    modifier: Modifier = Modifier,
) {
    // Starts the native carousel on entry and stops it on leave, pauses and resumes it with the
    // lifecycle, and hosts the ATNativeAdView the manager draws into.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val adManager = remember { AdManager.getInstance() }
    // The lambda given to startNativeCarousel stops the carousel if it runs after this composable
    // was disposed.
    val feedActive = remember { mutableStateOf(true) }
    val posId = "pack_task_native"

    DisposableEffect(Unit) {
        // Set again on every entry so a re-entered screen is not treated as disposed.
        feedActive.value = true
        adManager.startNativeCarousel(
            context,
            slotWidthPx,
            slotHeightPx,
            { if (!feedActive.value) adManager.stopNativeCarousel(posId) },
            posId
        )
        // The flag is cleared before stopping, so a late lambda run also stops rather than
        // restarts.
        onDispose {
            feedActive.value = false
            adManager.stopNativeCarousel(posId)
        }
    }
    // Keyed on the owner, so the observer moves to a new owner if it changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> adManager.pauseNativeCarousel(posId)
                Lifecycle.Event.ON_RESUME -> adManager.resumeNativeCarousel(posId)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The factory runs once per view and attaches it to posId; onRelease detaches the same view
    // when it leaves composition.
    AndroidView(
        factory = { ctx ->
            ATNativeAdView(ctx).also { adView ->
                adManager.attachNativeContainer(adView, posId)
            }
        },
        modifier = modifier,
        onRelease = { adView ->
            adManager.detachNativeContainer(adView, posId)
        }
    )
}

/**
 * Loads a banner on entry and destroys it on leave, pauses and resumes it with the lifecycle, and
 * shows the view only once the load callback has provided one.
 */
@Composable
private fun PackTaskBanner(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val adManager = remember { AdManager.getInstance() }
    // Null until BannerAdLoadCallback sets a view; until then nothing is composed, not even the 60
    // dp box.
    val bannerView = remember { mutableStateOf<ATBannerView?>(null) }
    val bannerActive = remember { mutableStateOf(true) }
    val posId = "pack_task_banner"
    DisposableEffect(Unit) {
        adManager.initBannerAd(
            context,
            BannerAdLoadCallback(adManager, posId, bannerActive, bannerView),
            posId
        )
        // The view is marked inactive and dropped before the banner is destroyed.
        onDispose {
            bannerActive.value = false
            bannerView.value = null
            adManager.destroyBannerAd(posId)
        }
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> adManager.pauseBannerAd(posId)
                Lifecycle.Event.ON_RESUME -> adManager.resumeBannerAd(posId)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // The AndroidView exists only while a view is present, and its factory runs once per
    // insertion.
    bannerView.value?.let { view ->
        AndroidView(
            factory = { ctx ->
                FrameLayout(ctx).apply {
                    // An Android View can have only one parent, so the banner is removed from any
                    // earlier container before addView; otherwise addView throws
                    // IllegalStateException.
                    view.visibility = View.VISIBLE
                    (view.parent as? ViewGroup)?.removeView(view)
                    addView(
                        view,
                        FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    )
                }
            },
            modifier = modifier
                .fillMaxWidth()
                .height(BANNER_HEIGHT)
        )
    }
}

/**
 * Six coins spaced 7 × s apart starting at x = 56 × s, each falling on the shared cycle but
 * shifted by i/6 of it.
 */
@Composable
private fun CoinDropLayer(s: Float) {
    val transition = rememberInfiniteTransition(label = "coinDrop")
    val dropPhase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(COIN_DROP_CYCLE_MS, easing = LinearEasing)),
        label = "coinDropPhase"
    )
    val coinDrawable = painterResource(id = R.drawable.ic_coin_drop)
    repeat(COIN_DROP_COUNT) { i ->
        Image(
            painter = coinDrawable,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .offset(x = ((i * COIN_DROP_X_STEP + COIN_DROP_FIRST_X) * s).dp)
                .size(
                    width = (COIN_DROP_WIDTH * s).dp,
                    height = (COIN_DROP_HEIGHT * s).dp
                )
                .graphicsLayer {
                    // The cycle position is shifted by i/6, wrapped to 0..1, and divided by the
                    // fall fraction. At dropPhase 0.5, coin 1 gives (0.5 + 0.1667) / 0.68 ≈ 0.98,
                    // while coin 3 wraps to 0 and is at the top, fully transparent.
                    val phase = (dropPhase + i / COIN_DROP_COUNT.toFloat()) % 1f / COIN_DROP_FALL_FRACTION
                    // p stops at 1 while the coin is hidden. translationY is p² × 28 plus a bounce
                    // after 0.86, converted with s and the layer density from dp to px: at p =
                    // 0.98 that is about 26.9 − 1.7 ≈ 25.1 × s dp.
                    val p = phase.coerceAtMost(1f)
                    // 下落到底后带一点回弹
                    translationY = (COIN_DROP_END_Y * p * p +
                        (if (p > 0.86f) sin((p - 0.86f) / 0.14f * PI).toFloat() * -4f else 0f)) * s * density
                    // The coin fades in over the first 15 % of its fall and fades out after 72 %:
                    // at p = 0.98, alpha ≈ 0.07. It is fully hidden once phase passes 1.
                    alpha = when {
                        phase > 1f -> 0f
                        p < 0.15f -> p / 0.15f
                        p > 0.72f -> ((1f - p) / 0.28f).coerceAtLeast(0f)
                        else -> 1f
                    }
                }
        )
    }
}

private const val ARC_HEIGHT = 104f
/**
 * The delay before a banner impression is reported.
 */
private const val BANNER_IMPRESSION_GATE_MS = 0L
/**
 * The delay before a native impression passes the idle check and is reported.
 */
private const val IMPRESSION_GATE_MS = 15_000L
internal const val COIN_SOUND_MIN_GAP_MS = 1_000L
private const val COIN_DROP_FIRST_X = 56f
private const val COIN_DROP_X_STEP = 7f
private const val COIN_DROP_WIDTH = 42f
private const val COIN_DROP_HEIGHT = 18.94f
/**
 * How far a coin falls, in design units, before scaling by s.
 */
private const val COIN_DROP_END_Y = 28f
private const val PANEL_HEIGHT = 257f
private const val COIN_PILE_LIFT = 10f
private const val COIN_PILE_SIZE = 150f
private val BANNER_HEIGHT = 60.dp
/**
 * Successive delays between state refreshes after a report; it is internal, so other files in the
 * module can use the same schedule.
 */
internal val S2S_SETTLE_RETRY_MS = longArrayOf(1_500L, 1_500L, 2_000L)
