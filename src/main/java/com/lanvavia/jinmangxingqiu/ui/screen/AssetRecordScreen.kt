/*
 * Shows a scrollable, paged list of asset change records for the gold scope, the cash scope or
 * every scope (when scope is null or unknown), with a date filter and a summary card above it.
 * Records, paging and the selected date come from AssetRecordViewModel, and the cash totals come
 * from WalletViewModel. Both are loaded when the screen first composes and again whenever scope
 * changes. Picking a date in the dialog pushes a date string or null into the records view model.
 * A footer item that sits only at the end of a non-final list asks the view model for the next
 * page.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.model.AssetRecordDto
import com.lanvavia.jinmangxingqiu.ui.theme.appDividerColor
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

import java.time.Instant
import java.time.ZoneOffset

private val PageBackground = Color(0xFFE2E2E2)
private val MutedGray = Color(0xFF8A8A8A)
/**
 * Used for amounts that AssetRecordRow counts as positive, which includes a zero balance change;
 * other amounts and secondary text use MutedGray.
 */
private val IncomeGreen = Color(0xFF57C051)

/** 金币收益 */
const val ASSET_SCOPE_GOLD = "gold"
/** 现金收益 */
const val ASSET_SCOPE_CASH = "cash"

/**
 * Scope selects the title, the summary source, the empty-list message and whether the summary is
 * clickable. The view model receives it unchanged, and any value other than the two constants uses
 * the generic texts.
 */
@Composable
fun AssetRecordScreen(
    modifier: Modifier = Modifier,
    scope: String? = null,
    onBack: () -> Unit,
    onOpenTributeLock: () -> Unit,
) {
    // System back calls onBack directly, without the click sound that the header's back button
    // plays.
    BackHandler(onBack = onBack)

    val recordVm: AssetRecordViewModel = koinViewModel()
    val record by recordVm.uiState.collectAsStateWithLifecycle()

    val walletVm: WalletViewModel = koinViewModel()
    val wallet by walletVm.uiState.collectAsStateWithLifecycle()
    val sessionStore: SessionStore = koinInject()
    // A default UserSession stands in until the store emits. FilterBar replaces a blank userId
    // with a fixed UID.
    val session by sessionStore.session.collectAsStateWithLifecycle(initialValue = UserSession())

    val sfx: SoundEffectPlayer = koinInject()
    var showDatePicker by remember { mutableStateOf(false) }

    // Keyed on scope, so plain recomposition does not reload; a new scope reloads records for it
    // and refreshes the wallet as well.
    LaunchedEffect(scope) {
        recordVm.load(scope)
        walletVm.load()
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(PageBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Sizes are laid out against a 412dp wide design
        val scale = maxWidth.value / 412f
        // Every size below is multiplied by scale. On a 360dp wide screen scale is about 0.874, so
        // the 15dp side margin becomes about 13.1dp and the 23sp title about 20.1sp.
        Column(modifier = Modifier.fillMaxSize()) {
            val title = when (scope) {
                ASSET_SCOPE_GOLD -> "金币收益"
                ASSET_SCOPE_CASH -> "现金收益"
                else -> "收益明细"
            }
            AssetRecordHeader(
                scale = scale,
                title = title,
                onBack = { sfx.playClick(); onBack() },
            )

            FilterBar(
                scale = scale,
                dateText = record.selectedDate ?: "请选择日期",
                summaryText = when (scope) {
                    // The cash summary includes locked funds: balance 10.5 with lockedBalance 2.0
                    // formats 12.5. The gold scope and every other scope show goldIncomeSummary.
                    ASSET_SCOPE_CASH -> formatYuan(wallet.balance + wallet.lockedBalance)
                    else -> record.goldIncomeSummary.toString()
                },
                lockedText = when (scope) {
                    // A second line appears only when lockedBalance is strictly positive; zero
                    // gives null, and FilterBar then skips the line.
                    ASSET_SCOPE_CASH -> if (wallet.lockedBalance > 0.0) {
                        "含待解锁 ${formatYuan(wallet.lockedBalance)}元"
                    } else {
                        null
                    }
                    else -> null
                },
                userId = session.userId,
                onPickDate = { sfx.playClick(); showDatePicker = true },
                onSummaryClick = when (scope) {
                    // The outer braces are the when branch and the inner braces are the lambda it
                    // yields. Only the cash scope makes the summary clickable, and null leaves the
                    // column without a click handler.
                    ASSET_SCOPE_CASH -> {
                        {
                            sfx.playClick()
                            onOpenTributeLock()
                        }
                    }
                    else -> null
                },
            )

            // weight(1f) gives the list all the height left after the header and the filter bar.
            // Only the bottom corners are rounded, so this box and the top-rounded filter bar read
            // as one white card.
            Box(
                modifier = Modifier
                    .padding(start = (15f * scale).dp, end = (15f * scale).dp, bottom = (79f * scale).dp)
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(bottomStart = (8f * scale).dp, bottomEnd = (8f * scale).dp))
                    .background(Color.White),
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = (24f * scale).dp),
                ) {
                    val records = record.records
                    // LazyColumn needs unique keys, so the same id appearing on two pages would
                    // make it throw.
                    items(records, key = { it.id }) { row ->
                        AssetRecordRow(dto = row, scale = scale)
                    }
                    // The footer exists only while there are rows and more pages. Composing it
                    // starts the next load, and keying on records.size restarts that load each
                    // time a page adds rows. A load that adds no rows while noMore stays false
                    // does not trigger another load.
                    if (records.isNotEmpty() && !record.noMore) {
                        item {
                            LaunchedEffect(records.size) { loadNextPage(recordVm) }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((32f * scale).dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // An empty string keeps the 32dp footer height while idle, so the
                                // list does not jump when loading starts.
                                Text(
                                    if (record.loading) "加载中…" else "",
                                    color = MutedGray,
                                    fontSize = (15f * scale).sp,
                                )
                            }
                        }
                    }
                    // During the first load neither the footer nor this placeholder is shown,
                    // because both need the opposite list state or a finished load.
                    if (records.isEmpty() && !record.loading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height((120f * scale).dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = when (scope) {
                                        ASSET_SCOPE_GOLD -> "还没有金币记录"
                                        ASSET_SCOPE_CASH -> "还没有现金记录"
                                        else -> "还没有收益记录"
                                    },
                                    color = MutedGray,
                                    fontSize = (15f * scale).sp,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (showDatePicker) {
        // The state is created inside the if, so each opening starts with no selection rather than
        // the current filter date.
        val datePickerState = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            recordVm.selectDate(millisToDate(millis))
                        }
                        showDatePicker = false
                    },
                    content = confirmButtonContent,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        recordVm.selectDate(null)
                        showDatePicker = false
                    },
                    content = clearButtonContent,
                )
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }
}

/**
 * Only the scaled 20×18 back icon is clickable, not the title next to it.
 */
@Composable
fun AssetRecordHeader(
    scale: Float,
    title: String,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .padding(start = (27f * scale).dp, top = (35f * scale).dp, bottom = (7f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .size((20f * scale).dp, (18f * scale).dp)
                .clickable(onClick = onBack),
        )
        Text(
            text = title,
            modifier = Modifier.padding(start = (11f * scale).dp),
            color = Color.Black,
            fontSize = (23f * scale).sp,
            fontFamily = appFontFamily,
            lineHeight = (28f * scale).sp,
        )
    }
}

/**
 * The padding before clip is the outer margin, and the padding after background is the inner
 * spacing of the white, top-rounded card. The date selector sits on the left and the summary
 * column on the right.
 */
@Composable
private fun FilterBar(
    scale: Float,
    dateText: String,
    summaryText: String,
    lockedText: String?,
    userId: String,
    onPickDate: () -> Unit,
    onSummaryClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = (15f * scale).dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = (8f * scale).dp, topEnd = (8f * scale).dp))
            .background(Color.White)
            .padding(start = (11f * scale).dp, top = (9f * scale).dp, end = (11f * scale).dp, bottom = (11f * scale).dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .padding(top = (6f * scale).dp)
                .clickable(onClick = onPickDate),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = dateText,
                color = Color.Black,
                fontSize = (15f * scale).sp,
                fontFamily = appFontFamily,
            )
            Icon(
                imageVector = Icons.Filled.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size((12f * scale).dp),
                tint = Color.Black,
            )
        }
        Column(
            modifier = if (onSummaryClick != null) {
                Modifier.clickable(onClick = onSummaryClick)
            } else {
                Modifier
            },
        ) {
            Text(
                text = "汇总:$summaryText",
                color = Color.Black,
                fontSize = (15f * scale).sp,
                fontFamily = appFontFamily,
            )
            if (lockedText != null) {
                Text(
                    text = lockedText,
                    modifier = Modifier.padding(top = (2f * scale).dp),
                    color = MutedGray,
                    fontSize = (13f * scale).sp,
                )
            }
            Text(
                text = "UID:${userId.ifBlank { "000001" }}",
                modifier = Modifier.padding(top = (2f * scale).dp),
                color = Color.Black,
                fontSize = (15f * scale).sp,
            )
        }
    }
}

/**
 * changeNum takes precedence over changeBalance. For example, changeNum 50 gives "+50" in green,
 * changeNum -20 gives "-20" in gray, changeNum 0 with changeBalance -3.5 gives "-" plus
 * formatYuan(3.5) plus "元" in gray, and both values at zero give "0" in green.
 */
@Composable
internal fun AssetRecordRow(dto: AssetRecordDto, scale: Float) {
    val amountText = when {
        dto.changeNum != 0L -> {
            val positive = dto.changeNum > 0
            // A negative number carries its own minus sign, so only positive values get a prefix.
            if (positive) "+${dto.changeNum}" else "${dto.changeNum}"
        }
        dto.changeBalance == 0.0 -> "0"
        else -> {
            val positive = dto.changeBalance > 0
            val sign = if (positive) "+" else "-"
            "$sign${formatYuan(kotlin.math.abs(dto.changeBalance))}元"
        }
    }
    // The same precedence as amountText is used here, so color and sign agree. A zero balance
    // counts as positive and is shown green.
    val positive = when {
        dto.changeNum != 0L -> dto.changeNum > 0
        dto.changeBalance == 0.0 -> true
        else -> dto.changeBalance > 0
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = (11f * scale).dp, top = (12f * scale).dp, end = (11f * scale).dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = flowTitle(dto.flowType),
                color = Color.Black,
                fontSize = (15f * scale).sp,
            )
            Text(
                text = amountText,
                color = if (positive) IncomeGreen else MutedGray,
                fontSize = (15f * scale).sp,
                fontFamily = appFontFamily,
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = (4f * scale).dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = dto.createTime,
                color = MutedGray,
                fontSize = (15f * scale).sp,
            )
            Text(
                text = flowCategory(dto.flowType),
                color = Color.Black,
                fontSize = (15f * scale).sp,
            )
        }
        // At 1*scale the divider is thinner than 1dp on screens narrower than 412dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = (12f * scale).dp)
                .height((1f * scale).dp)
                .background(appDividerColor),
        )
    }
}

/** 加载下一页流水，由列表底部进入可见时触发。 */
private fun loadNextPage(vm: AssetRecordViewModel) = vm.loadMore()

/**
 * Codes 1 to 15 each have their own label. Any other code, including 0 and negative values, gets
 * the fallback label.
 */
private fun flowTitle(flowType: Int): String = when (flowType) {
    1 -> "答题奖励"
    2 -> "广告奖励"
    3 -> "直属下级进贡"
    4 -> "金币兑换"
    5 -> "兑换收入"
    6 -> "提现扣除"
    7 -> "提现驳回退款"
    8 -> "人工调增"
    9 -> "人工调减"
    10 -> "广告补发"
    11 -> "团队达标奖励"
    12 -> "进贡解锁"
    13 -> "下级提现奖励"
    14 -> "手动兑换金币"
    15 -> "手动兑换现金"
    else -> "其他"
}

private fun flowCategory(flowType: Int): String = when (flowType) {
    // Codes 1, 2 and 10 share the first group, and codes 3, 11, 12 and 13 share the second. Every
    // other code, such as 4 or 99, falls into the last group.
    1, 2, 10 -> "任务奖励"
    3, 11, 12, 13 -> "团队福利"
    else -> "结算系统"
}

/**
 * DatePicker reports the chosen day as UTC midnight, so converting at UTC gives back that calendar
 * day in any device zone. LocalDate.toString gives ISO yyyy-MM-dd; for example, millis 0 becomes
 * "1970-01-01".
 */
private fun millisToDate(millis: Long): String {
    val instant = Instant.ofEpochMilli(millis)
    val zoned = instant.atZone(ZoneOffset.UTC)
    return zoned.toLocalDate().toString()
}
