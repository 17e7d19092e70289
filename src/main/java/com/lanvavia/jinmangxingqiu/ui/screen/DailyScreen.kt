/*
 * Builds the daily tab as one scaled LazyColumn fed by three view models. DailyViewModel supplies
 * ad tasks, invite tiers, toasts and arrived rewards; WalletViewModel supplies the header;
 * NewbieTaskViewModel supplies the newbie card. Watching an ad goes through a screen-level lock:
 * watch stores the task id, starts a 30-second release timer, and launches dailyWatchAd with the
 * shared loading, settle, timer, lock and hint holders. When a reward arrives, the coin sound
 * plays, the wallet reloads, and a dialog rolls the amount up until it is confirmed.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.AdTaskDto
import com.lanvavia.jinmangxingqiu.ui.navigation.SharedComposables
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** 观看锁兜底时长：广告回调丢失时到时自动释放。 */
private const val WATCH_LOCK_TIMEOUT_MS = 30_000L

private val CardBackground = Color.White
private val TitleText = Color(0xFF262626)
private val MutedText = Color(0xFF8A8A8A)
/**
 * ActionPill picks these in a fixed order: disabled grey wins over the pressed shade, which wins
 * over the normal red.
 */
private val ActionRed = Color(0xFFE33A24)
private val ActionPressed = Color(0xFFB02A18)
private val ActionDisabled = Color(0xFFBDBDBD)

/**
 * 日常 Tab：钱包头部、兑换、新手任务与叠金币入口、广告任务列表、邀请返赠红包与推广入口。
 * 导航不为本 Tab 加内边距，顶部状态栏与底部 [bottomPadding] 由本页自己留出。
 */
@Composable
fun DailyScreen(
    modifier: Modifier = Modifier,
    bottomPadding: Dp = 0.dp,
    onOpenNewbieTask: () -> Unit,
    onOpenBill: (String) -> Unit,
    onOpenPack: () -> Unit,
    onOpenManualExchange: () -> Unit,
    onOpenPromoter: () -> Unit,
    onBindPromoterClick: (Boolean) -> Unit,
) {
    val viewModel: DailyViewModel = koinViewModel()
    val walletViewModel: WalletViewModel = koinViewModel()
    val newbieViewModel: NewbieTaskViewModel = koinViewModel()
    // collectAsStateWithLifecycle stops collecting while the tab is below STARTED, so these values
    // only update while it is visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val wallet by walletViewModel.uiState.collectAsStateWithLifecycle()
    val newbie by newbieViewModel.uiState.collectAsStateWithLifecycle()
    // One SoundEffectPlayer from Koin serves both the click sounds and the coin-claim sound.
    val soundPlayer = koinInject<SoundEffectPlayer>()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // These are plain MutableState holders rather than delegated vars. They are passed as objects
    // into dailyWatchAd, releaseWatchLock and the feedback helpers, which read and write them from
    // coroutines.
    val adLoading = remember { mutableStateOf(false) }
    val adShowSettled = remember { mutableStateOf(false) }
    // Holds the 30-second timer job from watch. It is handed to releaseWatchLock and dailyWatchAd
    // together with watchingTaskId.
    val watchLockTimeoutJob = remember { mutableStateOf<Job?>(null) }
    // Non-null while an ad watch is in progress. Every task row is disabled while it is set, and
    // watch ignores new taps.
    val watchingTaskId = remember { mutableStateOf<Long?>(null) }
    // Text for HintOverlay, written by dailyWatchAd. The overlay's onDismiss sets it back to null.
    val hint = remember { mutableStateOf<String?>(null) }
    // Press-feedback flags for the pack and invite cards. Each is set true on tap and passed to
    // its feedback helper together with the navigation callback.
    val packFeedback = remember { mutableStateOf(false) }
    val inviteFeedback = remember { mutableStateOf(false) }

    // Reloads every time the tab comes back to the foreground; leaving it cancels the wait.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            loadDailyScreenAndWait(viewModel, walletViewModel, newbieViewModel)
        }
    }
    // The bind-team tip belongs to this tab, so it closes when the tab leaves.
    val onBindPromoter by rememberUpdatedState(onBindPromoterClick)
    DisposableEffect(Unit) {
        onDispose { onBindPromoter(false) }
    }
    // Keyed on the message text, so each new text relaunches the effect once. The same text set
    // again without changing in between does not rerun it.
    LaunchedEffect(uiState.toastMessage) {
        uiState.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.consumeToast()
        }
    }
    // 奖励到账：播放金币音效并刷新钱包头部
    LaunchedEffect(uiState.arrivedGold) {
        // The effect also reruns when arrivedGold goes back to null after the dialog is confirmed.
        // This check makes that run do nothing.
        if (uiState.arrivedGold != null) {
            soundPlayer.playCoinClaim()
            walletViewModel.load()
        }
    }

    /** 加观看锁后播放广告；锁未释放前其他任务不可点。 */
    fun watch(task: AdTaskDto) {
        // Returning early makes a second tap during a watch a no-op, even before the rows have
        // recomposed as locked.
        if (watchingTaskId.value != null) return
        watchingTaskId.value = task.taskId
        // The timer is launched and stored before the ad flow starts, so watchLockTimeoutJob
        // already holds it when dailyWatchAd receives that holder. If it fires, it hides the
        // loading overlay and releases the lock whatever the ad did.
        watchLockTimeoutJob.value = scope.launch {
            delay(WATCH_LOCK_TIMEOUT_MS)
            adLoading.value = false
            releaseWatchLock(watchLockTimeoutJob, watchingTaskId)
        }
        // Both coroutines use the composition's scope, so leaving the screen cancels the ad flow
        // and the timer together.
        scope.launch {
            dailyWatchAd(
                { adLoading.value = it },
                viewModel,
                task,
                context,
                adShowSettled,
                watchLockTimeoutJob,
                watchingTaskId,
                hint,
            )
        }
    }

    BoxWithConstraints(modifier = modifier) {
        // Every size follows a 412-wide design.
        val s = maxWidth.value / 412f
        // Recomputed only when the tier list or the valid invite count changes, which are the only
        // uiState fields rewardPackets reads. Other state updates reuse the cached list.
        val packets = remember(uiState.rewardTiers, uiState.validDirectCount) { rewardPackets(uiState) }
        // bottomPadding is added inside contentPadding rather than as outer padding. The list
        // still draws behind the bottom bar, but its last item can scroll clear of it.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            contentPadding = PaddingValues(
                start = (16f * s).dp,
                end = (16f * s).dp,
                top = (12f * s).dp,
                bottom = bottomPadding + (16f * s).dp,
            ),
            verticalArrangement = Arrangement.spacedBy((12f * s).dp),
        ) {
            // Cash shows formatYuan of balance plus lockedBalance, so the header displays their
            // sum rather than either part alone.
            item(key = "wallet") {
                WalletHeader(
                    s = s,
                    goldNum = wallet.goldNum,
                    cashText = formatYuan(wallet.balance + wallet.lockedBalance),
                    onGoldClick = { soundPlayer.playClick(); onOpenBill(ASSET_SCOPE_GOLD) },
                    onCashClick = { soundPlayer.playClick(); onOpenBill(ASSET_SCOPE_CASH) },
                    onExchangeClick = {
                        soundPlayer.playClick()
                        scope.launch { openManualExchangeAfterDelay(onOpenManualExchange) }
                    },
                )
            }
            // The newbie card is left out entirely while the view model marks it not visible, and
            // the items below simply move up.
            if (newbie.visible) {
                item(key = "newbie") {
                    // Example: 2 of 5 tasks done gives 已完成 2/5. Once allDone is true, the fixed
                    // completed text replaces the count.
                    val doneCount = newbie.tasks.count { it.done }
                    EntryCard(
                        s = s,
                        title = "新手任务",
                        subtitle = if (newbie.allDone) "已全部完成" else "已完成 $doneCount/${newbie.tasks.size}",
                        action = "去完成",
                        pressed = false,
                        onClick = { soundPlayer.playClick(); onOpenNewbieTask() },
                    )
                }
            }
            // This card's pill shows the pressed shade from packFeedback. The flag and onOpenPack
            // are handed to dailyPackTaskFeedback, which runs after the click sound.
            item(key = "pack") {
                EntryCard(
                    s = s,
                    title = "叠金币  换奖励",
                    subtitle = "看信息流叠加金币，攒满即可领取",
                    action = "去叠加",
                    pressed = packFeedback.value,
                    onClick = {
                        soundPlayer.playClick()
                        packFeedback.value = true
                        scope.launch { dailyPackTaskFeedback(onOpenPack, packFeedback) }
                    },
                )
            }
            item(key = "task_title") {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "看广告赚金币",
                        modifier = Modifier.weight(1f),
                        color = TitleText,
                        fontSize = (18f * s).sp,
                        fontFamily = appFontFamily,
                    )
                    // The refresh icon reloads only the ad task list. Wallet, newbie and invite
                    // data keep their current values.
                    Image(
                        painter = painterResource(R.drawable.ic_daily_refresh),
                        contentDescription = "刷新任务",
                        modifier = Modifier
                            .size((24f * s).dp)
                            .clickable { viewModel.loadTasks() },
                    )
                }
            }
            // The placeholder text prefers loading over failure, so a retry in flight shows
            // loading text. Only the failed state is tappable, and not while a load is running.
            if (uiState.tasks.isEmpty()) {
                item(key = "task_empty") {
                    val text = when {
                        uiState.isLoading -> "加载中…"
                        uiState.loadFailed -> "加载失败，点击重试"
                        else -> "暂无任务"
                    }
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = uiState.loadFailed && !uiState.isLoading) { viewModel.loadTasks() }
                            .padding(vertical = (24f * s).dp),
                        color = MutedText,
                        fontSize = (14f * s).sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            // Stable task ids keep each row's remembered countdown and press flag tied to its task
            // when the list changes. Every row is locked while a watch or a claim is pending, even
            // rows that would otherwise be ready.
            items(uiState.tasks, key = { "task_${it.taskId}" }) { task ->
                AdTaskRow(
                    task = task,
                    s = s,
                    claiming = uiState.claimingTaskId == task.taskId,
                    locked = watchingTaskId.value != null || uiState.claimingTaskId != null,
                    onWatch = { soundPlayer.playClick(); watch(task) },
                )
            }
            // Tier packets appear only once reward data has loaded, rewards are enabled, and at
            // least one packet exists. Otherwise the card shows just the header and the bind-team
            // link.
            item(key = "invite") {
                InviteCard(
                    s = s,
                    showTiers = uiState.rewardLoaded && uiState.rewardEnabled && packets.isNotEmpty(),
                    validDirectCount = uiState.validDirectCount,
                    pressed = inviteFeedback.value,
                    onInvite = {
                        soundPlayer.playClick()
                        inviteFeedback.value = true
                        scope.launch { dailyInviteFeedback(onOpenPromoter, inviteFeedback) }
                    },
                    onBindTeam = { soundPlayer.playClick(); onBindPromoterClick(true) },
                ) {
                    // Packets are keyed by tier index through ItemKeyMapper. Its lambda casts each
                    // item to RewardPacketUi, and each cell is drawn by InviteRewardPacketItem
                    // with the view model.
                    LazyRow(modifier = Modifier.fillMaxWidth()) {
                        items(
                            count = packets.size,
                            key = ItemKeyMapper({ "tier_${(it as RewardPacketUi).tierIndex}" }, packets),
                            contentType = ItemContentTypeMapper(DailyItemsDefaultContentType, packets),
                        ) { index ->
                            InviteRewardPacketItem(packets, index, s, viewModel)
                        }
                    }
                }
            }
        }

        // Placed after the list in the same box, so the hint and the loading overlay draw on top
        // of the list and centre on the whole tab.
        HintOverlay(
            message = hint.value,
            fontFamily = appFontFamily,
            s = s,
            modifier = Modifier.align(Alignment.Center),
            onDismiss = { hint.value = null },
        )
        // adLoading is set through dailyWatchAd's callback and cleared by the 30-second timer. The
        // overlay reuses the shared lambda, which sizes itself from this inner box's width.
        if (adLoading.value) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                content = SharedComposables.adLoadingOverlay,
            )
        }
    }

    // Composed outside BoxWithConstraints because a Dialog opens its own window. It stays up while
    // arrivedGold is non-null, and consumeArrival is the only way out.
    uiState.arrivedGold?.let { gold ->
        ArrivalDialog(gold = gold, onConfirm = viewModel::consumeArrival)
    }
}

/** 邀请档位转为红包展示数据：已领 > 可领 > 第一个未达成的档位进行中 > 其余未解锁。 */
private fun rewardPackets(state: DailyUiState): List<RewardPacketUi> {
    // Only the first tier that is not achieved is in progress. Example: three tiers needing 1, 3
    // and 5 people, with only the first achieved and claimed and 2 valid invites, give 已领取, 已邀2/3人
    // and 邀请5人.
    val current = state.rewardTiers.firstOrNull { !it.achieved }?.index
    return state.rewardTiers.map { tier ->
        val packetState = when {
            tier.claimed -> RewardPacketState.CLAIMED
            tier.achieved -> RewardPacketState.CLAIMABLE
            // When every tier is achieved, current is null and no tier is marked in progress.
            tier.index == current -> RewardPacketState.IN_PROGRESS
            else -> RewardPacketState.LOCKED
        }
        RewardPacketUi(
            amount = formatYuan(tier.amount),
            secondLine = when (packetState) {
                RewardPacketState.CLAIMED -> "已领取"
                RewardPacketState.CLAIMABLE -> "已邀${tier.people}人"
                RewardPacketState.IN_PROGRESS -> "已邀${state.validDirectCount}/${tier.people}人"
                RewardPacketState.LOCKED -> "邀请${tier.people}人"
            },
            state = packetState,
            tierIndex = tier.index,
        )
    }
}

/**
 * Wallet card: the gold and cash columns share the width equally, and a red exchange pill sits at
 * the end. The background image is stretched to the card's exact bounds.
 */
@Composable
private fun WalletHeader(
    s: Float,
    goldNum: Long,
    cashText: String,
    onGoldClick: () -> Unit,
    onCashClick: () -> Unit,
    onExchangeClick: () -> Unit,
) {
    // clip and border use the same shape, so the stretched background image never spills past the
    // rounded outline.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((120f * s).dp)
            .clip(RoundedCornerShape((19f * s).dp))
            .border((1f * s).dp, Color.Black, RoundedCornerShape((19f * s).dp)),
    ) {
        Image(
            painter = painterResource(R.drawable.wallet_card_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds,
        )
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = (16f * s).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            WalletStat(s, "金币", goldNum.toString(), Modifier.weight(1f), onGoldClick)
            WalletStat(s, "现金(元)", cashText, Modifier.weight(1f), onCashClick)
            // RoundedCornerShape(50) means 50 percent, which gives a full pill at any height.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(ActionRed)
                    .clickable(onClick = onExchangeClick)
                    .padding(horizontal = (16f * s).dp, vertical = (6f * s).dp),
            ) {
                Text(text = "兑换", color = Color.White, fontSize = (14f * s).sp, fontFamily = appFontFamily)
            }
        }
    }
}

@Composable
private fun WalletStat(s: Float, label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    // clickable comes before padding, so the tap area includes the vertical padding around both
    // texts.
    Column(modifier = modifier.clickable(onClick = onClick).padding(vertical = (8f * s).dp)) {
        Text(text = label, color = Color.Black, fontSize = (13f * s).sp)
        Text(text = value, color = Color.Black, fontSize = (24f * s).sp, fontFamily = appFontFamily)
    }
}

/**
 * The whole row is the tap target. The pill inside only shows state, is always enabled, and takes
 * its shade from pressed.
 */
@Composable
private fun EntryCard(
    s: Float,
    title: String,
    subtitle: String,
    action: String,
    pressed: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * s).dp))
            .background(CardBackground)
            .clickable(onClick = onClick)
            .padding(horizontal = (14f * s).dp, vertical = (12f * s).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = TitleText, fontSize = (16f * s).sp, fontFamily = appFontFamily)
            Text(text = subtitle, color = MutedText, fontSize = (12f * s).sp)
        }
        ActionPill(s = s, text = action, enabled = true, pressed = pressed)
    }
}

/**
 * A pill with no click handling of its own. Callers pass clickable through modifier when only the
 * pill should react to taps.
 */
@Composable
private fun ActionPill(s: Float, text: String, enabled: Boolean, pressed: Boolean, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(
                when {
                    !enabled -> ActionDisabled
                    pressed -> ActionPressed
                    else -> ActionRed
                }
            )
            .padding(horizontal = (14f * s).dp, vertical = (6f * s).dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = (13f * s).sp, fontFamily = appFontFamily)
    }
}

/** 广告任务行：奖励、次数与上限、冷却倒计时与观看按钮。 */
@Composable
private fun AdTaskRow(
    task: AdTaskDto,
    s: Float,
    claiming: Boolean,
    locked: Boolean,
    onWatch: () -> Unit,
) {
    // A scope tied to this row, so its feedback coroutine is cancelled if the row leaves the list.
    val scope = rememberCoroutineScope()
    val isClickFeedback = remember { mutableStateOf(false) }
    // The server's cooldown counts down here one second at a time until the next list refresh.
    var cooldown by remember(task.taskId, task.cooldownRemainingSeconds) {
        mutableIntStateOf(task.cooldownRemainingSeconds)
    }
    // Uses the same keys as the remember above, so a new server value resets the count and
    // restarts the loop. The loop ends at zero and does not start for zero or negative values.
    LaunchedEffect(task.taskId, task.cooldownRemainingSeconds) {
        while (cooldown > 0) {
            delay(1_000L)
            cooldown -= 1
        }
    }
    // A task at or over its daily limit counts as finished, including when the count has gone past
    // the limit.
    val finished = task.todayCount >= task.dailyLimit
    // Label priority runs blocked, finished, claiming, cooldown, then ready. For example, a
    // blocked task in cooldown still reads 暂不可用.
    val buttonText = when {
        task.blocked -> "暂不可用"
        finished -> "已完成"
        claiming -> "领取中"
        // Example: 75 seconds left gives 01:15. Six thousand seconds gives 100:00, because %02d
        // only sets a minimum width.
        cooldown > 0 -> "%02d:%02d".format(cooldown / 60, cooldown % 60)
        else -> "去观看"
    }
    // locked only disables the pill and keeps its label, so other ready rows still read 去观看 during
    // a watch.
    val enabled = !task.blocked && !finished && !claiming && cooldown <= 0 && !locked
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * s).dp))
            .background(CardBackground)
            .padding(horizontal = (14f * s).dp, vertical = (12f * s).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_coin),
            contentDescription = null,
            modifier = Modifier.size((32f * s).dp),
        )
        Spacer(modifier = Modifier.width((10f * s).dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = task.taskName, color = TitleText, fontSize = (15f * s).sp, fontFamily = appFontFamily)
            task.subtitle?.let { Text(text = it, color = MutedText, fontSize = (12f * s).sp) }
            Text(
                text = "+${task.rewardGold}金币  今日 ${task.todayCount}/${task.dailyLimit}",
                color = ActionRed,
                fontSize = (12f * s).sp,
            )
        }
        ActionPill(
            s = s,
            text = buttonText,
            enabled = enabled,
            pressed = isClickFeedback.value,
            modifier = Modifier.clickable(enabled = enabled) {
                // The press flag is set first. adTaskRowWatchFeedback then receives onWatch
                // together with the flag, and a disabled pill ignores taps entirely.
                isClickFeedback.value = true
                scope.launch { adTaskRowWatchFeedback(onWatch, isClickFeedback) }
            },
        )
    }
}

/**
 * Invite card: a header with the valid-invite count and an invite pill, the caller's tier slot,
 * and a bind-team link that passes through onBindTeam.
 */
@Composable
private fun InviteCard(
    s: Float,
    showTiers: Boolean,
    validDirectCount: Long,
    pressed: Boolean,
    onInvite: () -> Unit,
    onBindTeam: () -> Unit,
    tiers: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * s).dp))
            .background(CardBackground)
            .padding(horizontal = (14f * s).dp, vertical = (12f * s).dp),
        verticalArrangement = Arrangement.spacedBy((10f * s).dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "邀请好友领红包", color = TitleText, fontSize = (16f * s).sp, fontFamily = appFontFamily)
                Text(text = "已有效邀请 $validDirectCount 人", color = MutedText, fontSize = (12f * s).sp)
            }
            ActionPill(
                s = s,
                text = "去邀请",
                enabled = true,
                pressed = pressed,
                modifier = Modifier.clickable(onClick = onInvite),
            )
        }
        // tiers is a slot, so the caller decides the packet layout. It is composed only when
        // showTiers is true.
        if (showTiers) tiers()
        Text(
            text = "绑定团队，领额外返利 >",
            modifier = Modifier.clickable(onClick = onBindTeam),
            color = MutedText,
            fontSize = (12f * s).sp,
        )
    }
}

/** 奖励到账弹窗：金币数从 0 滚动到到账数。 */
@Composable
private fun ArrivalDialog(gold: Long, onConfirm: () -> Unit) {
    // Keyed on gold, so a different arrival amount gets a fresh Animatable that starts again from
    // 0.
    val coinRoll = remember(gold) { Animatable(0f) }
    LaunchedEffect(gold) { animateCoinRoll(coinRoll, gold) }
    // Tapping outside or pressing back also calls onConfirm, so any dismissal consumes the
    // arrival, just like the button.
    Dialog(onDismissRequest = onConfirm) {
        Column(
            modifier = Modifier
                .width(280.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White)
                .border(1.dp, Color.Black, RoundedCornerShape(16.dp))
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = "恭喜获得", color = TitleText, fontSize = 18.sp, fontFamily = appFontFamily)
            Spacer(modifier = Modifier.height(8.dp))
            // toLong truncates the animated float, so only whole coin counts appear while it
            // rolls.
            Text(
                text = "+${coinRoll.value.toLong()}",
                color = ActionRed,
                fontSize = 36.sp,
                fontFamily = appFontFamily,
            )
            Text(text = "${gold}金币已到账", color = MutedText, fontSize = 13.sp)
            Spacer(modifier = Modifier.height(18.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(ActionRed)
                    .clickable(onClick = onConfirm),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "开心收下", color = Color.White, fontSize = 15.sp, fontFamily = appFontFamily)
            }
        }
    }
}
