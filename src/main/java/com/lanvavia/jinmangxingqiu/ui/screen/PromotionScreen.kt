/*
 * Draws the promotion page with two top tabs. The invite tab shows the invite code, daily stats,
 * the mentor and referral systems and the inviter; the team tab searches members by nickname and
 * date range and loads more pages as the list is scrolled. All data comes from
 * PromotionViewModel's uiState: the composables only read it and call back into the ViewModel to
 * load, search, filter and page. Every size is multiplied by a width-based scale, and a hoisted
 * dialog can send the user to the bind-inviter screen.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.PromTeamMemberDto
import com.lanvavia.jinmangxingqiu.ui.theme.appDividerColor
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import java.time.Instant
import java.time.ZoneOffset
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Card background shared by every section and by the member list.
 */
private val PromotionCard = Color.White
private val PromotionMuted = Color(0xFF8A8A8A)
private val PromotionAccent = Color(0xFFFF7926)
private val PromotionGreen = Color(0xFF57C051)

/**
 * 推广页：「邀请好友」展示邀请码、统计、师徒/拉新系统和邀请人；「我的团队」按昵称和日期区间
 * 查询团队成员并分页。showBindFailDialog 为 true 时弹出去绑定邀请人的提示。
 */
@Composable
fun PromotionScreen(
    modifier: Modifier = Modifier,
    onOpenBindPromoter: () -> Unit,
    showBindFailDialog: Boolean,
    onBindFailConfirmed: () -> Unit,
    viewModel: PromotionViewModel = koinViewModel(),
) {
    // Lifecycle-aware collection pauses updates while the screen is below STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val sfx: SoundEffectPlayer = koinInject()
    // rememberSaveable keeps the selected top tab across recreation such as rotation; it starts on
    // INVITE.
    var topTab by rememberSaveable { mutableStateOf(PromotionTopTab.INVITE) }

    // Runs on each entry to the tab, so the inviter shows up after returning from the bind screen.
    LaunchedEffect(Unit) { viewModel.loadInviteInfo() }
    // Keyed on topTab, so enterTeamTab fires each time MINE is selected, not just the first time.
    LaunchedEffect(topTab) {
        if (topTab == PromotionTopTab.MINE) viewModel.enterTeamTab()
    }

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Sizes follow a 412dp wide design.
        val scale = maxWidth.value / 412f
        Column(modifier = Modifier.fillMaxSize()) {
            // For example, on a 360dp wide screen scale is about 0.874, so the 35 top padding
            // becomes about 30.6dp.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (35f * scale).dp, start = (15f * scale).dp, end = (15f * scale).dp),
                horizontalArrangement = Arrangement.spacedBy((24f * scale).dp),
            ) {
                // entries order sets the tab order left to right; the selected tab is drawn larger
                // and in black.
                PromotionTopTab.entries.forEach { tab ->
                    Text(
                        text = tab.label,
                        modifier = Modifier.clickable { sfx.playClick(); topTab = tab },
                        color = if (tab == topTab) Color.Black else PromotionMuted,
                        fontSize = ((if (tab == topTab) 23f else 18f) * scale).sp,
                        fontFamily = appFontFamily,
                    )
                }
            }
            // Only the active tab is composed, so MineTab's local keyword and picker flag are
            // dropped on switching away, and keyword is seeded again from state.teamKeyword on
            // return.
            when (topTab) {
                PromotionTopTab.INVITE -> InviteTab(state, scale, onOpenBindPromoter = {
                    sfx.playClick()
                    onOpenBindPromoter()
                })
                PromotionTopTab.MINE -> MineTab(state, scale, viewModel)
            }
        }
    }

    // The dialog is hoisted: dismissal and both buttons call onBindFailConfirmed, so the caller
    // must set showBindFailDialog to false to hide it. Confirm closes first and then opens the
    // bind screen, and unlike the other bind entry it plays no click sound.
    if (showBindFailDialog) {
        AlertDialog(
            onDismissRequest = onBindFailConfirmed,
            title = { Text("绑定邀请人") },
            text = { Text("还没有邀请人？填写好友的邀请码即可绑定") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onBindFailConfirmed()
                        onOpenBindPromoter()
                    },
                    content = promotionConfirmButtonContent,
                )
            },
            dismissButton = {
                TextButton(onClick = onBindFailConfirmed, content = promotionCancelButtonContent)
            },
        )
    }
}

/** 「邀请好友」：邀请码与统计、两套系统、邀请人卡片。 */
@Composable
private fun InviteTab(state: PromotionUiState, scale: Float, onOpenBindPromoter: () -> Unit) {
    // Needed for the clipboard service and the toast.
    val context = LocalContext.current
    // This sub-tab choice survives recreation but resets to MENTOR whenever InviteTab leaves
    // composition, e.g. after a visit to the team tab.
    var systemTab by rememberSaveable { mutableStateOf(PromotionTab.MENTOR) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding((15f * scale).dp),
        verticalArrangement = Arrangement.spacedBy((12f * scale).dp),
    ) {
        PromotionSection(scale) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的邀请码：", fontSize = (15f * scale).sp)
                // weight(1f) pushes the copy action to the right edge of the row.
                Text(
                    text = state.inviteCode,
                    modifier = Modifier.weight(1f),
                    color = PromotionAccent,
                    fontSize = (20f * scale).sp,
                    fontFamily = appFontFamily,
                )
                // Copied in the form the bind screen and the clipboard check read back.
                Text(
                    text = "复制",
                    modifier = Modifier.clickable(enabled = state.inviteCode.isNotBlank()) {
                        // as? yields null instead of throwing if the service is missing or has
                        // another type, and the copy is then skipped.
                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                        // The clipboard gets the prefixed text, e.g. code AB12 is copied as
                        // 邀请码：AB12 rather than the bare code.
                        cm?.setPrimaryClip(ClipData.newPlainText("邀请码", "邀请码：${state.inviteCode}"))
                        Toast.makeText(context, "邀请码已复制", Toast.LENGTH_SHORT).show()
                    },
                    color = PromotionAccent,
                    fontSize = (15f * scale).sp,
                )
            }
            // Three equal-weight stat columns, each with the value above its label.
            Row(modifier = Modifier.fillMaxWidth().padding(top = (12f * scale).dp)) {
                PromotionStat("今日新增", state.todayNew.toString(), scale)
                PromotionStat("昨日新增", state.yesterdayNew.toString(), scale)
                PromotionStat("团队人数", state.teamSize.toString(), scale)
            }
        }

        PromotionSection(scale) {
            Row(horizontalArrangement = Arrangement.spacedBy((20f * scale).dp)) {
                // Switching the sub-tab plays no click sound, unlike the top tabs.
                PromotionTab.entries.forEach { tab ->
                    Text(
                        text = tab.label,
                        modifier = Modifier.clickable { systemTab = tab },
                        color = if (tab == systemTab) Color.Black else PromotionMuted,
                        fontSize = (16f * scale).sp,
                        fontFamily = appFontFamily,
                    )
                }
            }
            Column(
                modifier = Modifier.padding(top = (10f * scale).dp),
                verticalArrangement = Arrangement.spacedBy((6f * scale).dp),
            ) {
                when (systemTab) {
                    PromotionTab.MENTOR -> {
                        PromotionLine("进贡等级", "Lv.${state.tributeLevel}", scale)
                        // formatRatio turns 0.15 into 15 and 0.125 into 12.5, so the line reads
                        // 15% or 12.5%.
                        PromotionLine("进贡比例", "${formatRatio(state.tributeRatio)}%", scale)
                    }
                    PromotionTab.REFERRAL -> {
                        PromotionLine("有效直推", state.validDirectCount.toString(), scale)
                        PromotionLine("近30天有效直推", state.validDirect30dCount.toString(), scale)
                        PromotionLine("近30天直推", state.direct30dCount.toString(), scale)
                        // With rewards off, the tiers and the total are hidden and only the
                        // not-open note shows.
                        if (state.rewardEnabled) {
                            state.rewardTiers.forEach { tier ->
                                PromotionLine(
                                    "邀请${tier.people}人奖励${formatYuan(tier.amount)}元",
                                    when {
                                        // claimed is checked first, so a tier that is both claimed
                                        // and achieved reads 已领取.
                                        tier.claimed -> "已领取"
                                        tier.achieved -> "已达成"
                                        else -> "未达成"
                                    },
                                    scale,
                                )
                            }
                            PromotionLine("累计奖励", "${formatYuan(state.rewardTotal)}元", scale)
                        } else {
                            Text("拉新奖励暂未开放", color = PromotionMuted, fontSize = (13f * scale).sp)
                        }
                    }
                }
            }
        }

        PromotionSection(scale) {
            Text("我的邀请人", fontSize = (16f * scale).sp, fontFamily = appFontFamily)
            // Copied to a local so the null check smart-casts; a null id means no inviter is bound
            // and the bind link shows instead.
            val parentId = state.parentUserId
            if (parentId != null) {
                Row(
                    modifier = Modifier.padding(top = (10f * scale).dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PromotionAvatar(state.parentAvatar, (44f * scale))
                    Column(modifier = Modifier.padding(start = (10f * scale).dp)) {
                        // A blank nickname falls back to the id, e.g. ID:1024.
                        Text(state.parentNickname.ifBlank { "ID:$parentId" }, fontSize = (15f * scale).sp)
                        // The phone line is left out when the phone is blank.
                        if (state.parentPhone.isNotBlank()) {
                            Text(state.parentPhone, color = PromotionMuted, fontSize = (13f * scale).sp)
                        }
                    }
                }
            } else {
                // The link uses the callback PromotionScreen wraps, so tapping it plays the click
                // sound before the bind screen opens.
                Text(
                    text = "还没有邀请人，去绑定",
                    modifier = Modifier
                        .padding(top = (10f * scale).dp)
                        .clickable(onClick = onOpenBindPromoter),
                    color = PromotionAccent,
                    fontSize = (15f * scale).sp,
                )
            }
        }
    }
}

/** 「我的团队」：昵称搜索、日期区间、合计与分页列表。 */
@Composable
private fun MineTab(state: PromotionUiState, scale: Float, viewModel: PromotionViewModel) {
    // Seeded from the ViewModel's keyword only when this state is first created; later typing
    // stays local until 搜索 is tapped.
    var keyword by rememberSaveable { mutableStateOf(state.teamKeyword) }
    // Plain remember, so an open picker closes on recreation.
    var showRangePicker by remember { mutableStateOf(false) }
    // Obtained once per ViewModel instance and called by the footer's effect when the footer comes
    // into view.
    val loadMore = remember(viewModel) { viewModel.loadMoreTeamMembersRef() }
    val fontFamily = appFontFamily

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = (15f * scale).dp)) {
        Row(
            modifier = Modifier
                .padding(top = (12f * scale).dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape((8f * scale).dp))
                .background(PromotionCard)
                .padding((10f * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.weight(1f)) {
                // The placeholder sits under the field in the Box and shows only while the field
                // is empty.
                if (keyword.isEmpty()) {
                    Text("搜索成员昵称", color = PromotionMuted, fontSize = (15f * scale).sp)
                }
                BasicTextField(
                    value = keyword,
                    onValueChange = { keyword = it },
                    singleLine = true,
                    textStyle = TextStyle(fontSize = (15f * scale).sp),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Search trims the keyword and keeps the current date range; typing alone starts no
            // query.
            Text(
                text = "搜索",
                modifier = Modifier
                    .padding(start = (10f * scale).dp)
                    .clickable { viewModel.refreshTeamMembers(keyword.trim(), state.teamFrom, state.teamTo) },
                color = PromotionAccent,
                fontSize = (15f * scale).sp,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = (10f * scale).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Empty ends mean no date limit.
            Text(
                text = if (state.teamFrom.isBlank() && state.teamTo.isBlank()) {
                    "全部日期"
                } else {
                    "${state.teamFrom} ~ ${state.teamTo}"
                },
                modifier = Modifier.clickable { showRangePicker = true },
                fontSize = (15f * scale).sp,
                fontFamily = fontFamily,
            )
            // The total is shown as the state gives it, not counted from the loaded rows.
            Text("共${state.teamTotal}人", fontSize = (15f * scale).sp)
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = (10f * scale).dp)) {
            PromotionStat("有效直推", state.teamTotalValidDirect.toString(), scale)
            PromotionStat("累计进贡金币", state.teamTotalTributeGold.toString(), scale)
        }

        // One snapshot of the list; the key, contentType and item content below all read this same
        // list.
        val items = state.teamMembers
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clip(RoundedCornerShape((8f * scale).dp))
                .background(PromotionCard),
            contentPadding = PaddingValues(bottom = (24f * scale).dp),
        ) {
            // Each row's key is the member's userId. LazyColumn requires keys to be unique, so the
            // list must not hold the same id twice.
            items(
                count = items.size,
                key = PromotionMineTabKey({ _, member -> (member as PromTeamMemberDto).userId }, items),
                contentType = PromotionMineTabContentType(items),
                itemContent = promotionMineTabItemContent(items, state, fontFamily, scale),
            )
            // The footer composes when scrolled into view and asks for the next page once per
            // list size.
            if (items.isNotEmpty() && state.teamHasMore) {
                item {
                    // When a page arrives and the size grows, e.g. from 20 to 40, while the footer
                    // is still visible, the effect runs again and asks for more; an unchanged size
                    // does not ask again.
                    LaunchedEffect(items.size) { loadMore() }
                    // Empty text while idle keeps the footer's height as a spacer below the last
                    // row.
                    PromotionFooter(if (state.teamLoadingMore) "加载中…" else "", scale)
                }
            }
            if (items.isEmpty()) {
                item {
                    // The empty message shows only after a load has finished; before the first
                    // load or during one the footer reads 加载中….
                    PromotionFooter(if (state.teamLoaded && !state.teamLoadingMore) "暂无团队成员" else "加载中…", scale)
                }
            }
        }
    }

    // The picker state is created each time the dialog opens, so an earlier selection is not
    // preselected.
    if (showRangePicker) {
        val rangeState = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { showRangePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        val start = rangeState.selectedStartDateMillis
                        if (start != null) {
                            // A single tapped day has no end, so the start is used for both ends
                            // and the range covers that one day.
                            val end = rangeState.selectedEndDateMillis ?: start
                            // Both ends go out as yyyy-MM-dd strings; with no start picked, 确定
                            // only closes the dialog.
                            viewModel.refreshTeamMembers(keyword.trim(), millisToIsoDate(start), millisToIsoDate(end))
                        }
                        showRangePicker = false
                    },
                ) { Text("确定") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        viewModel.refreshTeamMembers(keyword.trim(), "", "")
                        showRangePicker = false
                    },
                ) { Text("全部") }
            },
        ) {
            // weight(1f) lets the picker take the height left in the dialog above its buttons.
            DateRangePicker(state = rangeState, modifier = Modifier.weight(1f))
        }
    }
}

/** 团队成员行：头像、昵称、注册时间、有效直推与进贡金币；最后一行不画分隔线。 */
@Composable
internal fun TeamMemberRow(dto: PromTeamMemberDto, isLast: Boolean, fontFamily: FontFamily, scale: Float) {
    Column(modifier = Modifier.fillMaxWidth().padding(start = (11f * scale).dp, top = (12f * scale).dp, end = (11f * scale).dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null avatar becomes blank, which shows the default image without any network load.
            PromotionAvatar(dto.avatar.orEmpty(), 36f * scale)
            Column(modifier = Modifier.weight(1f).padding(start = (10f * scale).dp)) {
                // A blank nickname falls back to the member id, as on the inviter card.
                Text(dto.nickname.ifBlank { "ID:${dto.userId}" }, fontSize = (15f * scale).sp, fontFamily = fontFamily)
                Text(dto.registerTime, color = PromotionMuted, fontSize = (12f * scale).sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("有效直推 ${dto.validDirectCount}", fontSize = (13f * scale).sp)
                Text("进贡 ${dto.tributeGold}", color = PromotionGreen, fontSize = (13f * scale).sp, fontFamily = fontFamily)
            }
        }
        if (!isLast) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (12f * scale).dp)
                    .height((1f * scale).dp)
                    .background(appDividerColor),
            )
        }
    }
}

/**
 * Rounded white card with even inner padding; each block on the invite tab is one of these.
 */
@Composable
private fun PromotionSection(scale: Float, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(PromotionCard)
            .padding((12f * scale).dp),
    ) { content() }
}

/**
 * The RowScope receiver lets each stat take an equal share of its row, with the value above the
 * label.
 */
@Composable
private fun RowScope.PromotionStat(label: String, value: String, scale: Float) {
    Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = (18f * scale).sp, fontFamily = appFontFamily)
        Text(label, color = PromotionMuted, fontSize = (12f * scale).sp)
    }
}

/**
 * Label on the left and value on the right, spread across the full width.
 */
@Composable
private fun PromotionLine(label: String, value: String, scale: Float) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = (14f * scale).sp)
        Text(value, fontSize = (14f * scale).sp, fontFamily = appFontFamily)
    }
}

/**
 * Fixed-height centered row, used for the loading and empty messages at the end of the member
 * list.
 */
@Composable
private fun PromotionFooter(text: String, scale: Float) {
    Box(
        modifier = Modifier.fillMaxWidth().height((48f * scale).dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = PromotionMuted, fontSize = (15f * scale).sp)
    }
}

/** A blank URL skips the network load; a failed load shows the default avatar. */
@Composable
private fun PromotionAvatar(url: String, sizeDp: Float) {
    // Both branches share the same size and circular clip, so the fallback image matches a loaded
    // one.
    val avatarModifier = Modifier.size(sizeDp.dp).clip(CircleShape)
    if (url.isNotBlank()) {
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = avatarModifier,
            error = painterResource(R.drawable.default_avatar),
            contentScale = ContentScale.Crop,
        )
    } else {
        Image(
            painter = painterResource(R.drawable.default_avatar),
            contentDescription = null,
            modifier = avatarModifier,
            contentScale = ContentScale.Crop,
        )
    }
}

/** 0.1 → "10"：比例按百分数显示，去掉多余的小数。 */
private fun formatRatio(ratio: Double): String =
    java.math.BigDecimal.valueOf(ratio).movePointRight(2).stripTrailingZeros().toPlainString()

/** The range picker reports UTC midnight millis; read back in UTC as ISO yyyy-MM-dd. */
private fun millisToIsoDate(millis: Long): String =
    Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate().toString()
