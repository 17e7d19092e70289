/*
 * Shows the user's withdrawal records as a paged list backed by WithdrawRecordViewModel, whose
 * uiState supplies the records plus the loading and noMore flags. The first page is requested once
 * the screen enters composition. Further pages are requested when the list's footer item is
 * composed. Every size and font is multiplied by a scale factor taken from the available width, so
 * the layout keeps its proportions on narrower or wider screens.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.WithdrawOrderDto
import com.lanvavia.jinmangxingqiu.ui.theme.appDividerColor
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * 提现记录页。
 *
 * @param modifier 外层修饰符。
 * @param onBack 返回回调。
 */
@Composable
fun WithdrawRecordScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // Because enabled is false, this handler does not intercept system back, so the system back
    // gesture passes to any outer handler and this lambda is not run.
    BackHandler(enabled = false) { onBack() }
    val vm: WithdrawRecordViewModel = koinViewModel()
    val uiState by vm.uiState.collectAsStateWithLifecycle()
    val soundEffectPlayer = koinInject<SoundEffectPlayer>()

    // Keyed on Unit, so load runs once each time the screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) { vm.load() }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(PageBackground),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Width in dp divided by a 412dp reference. For a 360dp-wide screen s ≈ 0.874, so 15.dp *
        // s ≈ 13.1dp.
        val s = maxWidth.value / 412f
        Column(modifier = Modifier.fillMaxSize()) {
            WithdrawRecordHeader(s = s, onBack = {
                soundEffectPlayer.playClick()
                onBack()
            })

            // weight(1f) gives the white card all height left below the header, minus the 79dp * s
            // bottom gap.
            Box(
                modifier = Modifier
                    .padding(start = 15.dp * s, end = 15.dp * s, bottom = 79.dp * s)
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp * s))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 24.dp * s),
                ) {
                    val rows = uiState.records
                    // LazyColumn keys must be unique, so orderNo must not repeat across loaded
                    // pages.
                    items(rows, key = { it.orderNo }) { record ->
                        WithdrawRecordRow(dto = record, s = s)
                    }
                    // The footer exists only while there are rows and the view model has not
                    // reported noMore, so no paging request is made for an empty or finished list.
                    if (rows.isNotEmpty() && !uiState.noMore) {
                        item {
                            // Runs when the footer is composed, which happens as it scrolls near
                            // the viewport. It is keyed on rows.size: with 20 rows it fires once,
                            // and after a page grows the list to 40 it fires again if the footer
                            // is still composed. If a page adds no rows and noMore stays false,
                            // the key does not change and it does not fire again.
                            LaunchedEffect(rows.size) { vm.loadMore() }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(32.dp * s),
                                contentAlignment = Alignment.Center,
                            ) {
                                // An empty string keeps the 32dp * s footer height steady between
                                // loads.
                                Text(
                                    text = if (uiState.loading) "加载中…" else "",
                                    color = MutedGray,
                                    fontSize = 15.sp * s,
                                )
                            }
                        }
                    }
                    // The empty message waits until loading is false, so a first load with no rows
                    // shows a blank card rather than "no records".
                    if (rows.isEmpty() && !uiState.loading) {
                        item {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp * s),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "还没有提现记录",
                                    color = MutedGray,
                                    fontSize = 15.sp * s,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Back icon and title. Tapping the icon runs the onBack given here, which the screen wraps with a
 * click sound.
 */
@Composable
private fun WithdrawRecordHeader(s: Float, onBack: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 27.dp * s, top = 35.dp * s, bottom = 7.dp * s),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .size(width = 20.dp * s, height = 18.dp * s)
                .clickable(onClick = onBack),
        )
        Text(
            text = "提现记录",
            modifier = Modifier.padding(start = 11.dp * s),
            color = Color.Black,
            fontSize = 23.sp * s,
            fontFamily = appFontFamily,
            lineHeight = 28.sp * s,
        )
    }
}

@Composable
private fun WithdrawRecordRow(dto: WithdrawOrderDto, s: Float) {
    // Status 5 or 6 counts as refunded, and only the amount's colour changes for it.
    val refunded = dto.status == STATUS_REJECTED || dto.status == STATUS_FAILED
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 11.dp * s, top = 12.dp * s, end = 11.dp * s),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                text = dto.statusText,
                color = Color.Black,
                fontSize = 15.sp * s,
            )
            Text(
                text = "${formatYuan(dto.amount)}元",
                color = if (refunded) RefundGreen else Color.Black,
                fontSize = 15.sp * s,
                fontFamily = appFontFamily,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp * s),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // A missing createTime is shown as "-" so the row height stays the same.
            Text(
                text = dto.createTime ?: "-",
                color = MutedGray,
                fontSize = 15.sp * s,
            )
            Text(
                text = dto.orderNo,
                color = MutedGray,
                fontSize = 13.sp * s,
            )
        }

        // The reason line is added only for a non-null, non-blank failReason. Otherwise the row
        // has no third line.
        dto.failReason?.takeIf { it.isNotBlank() }?.let { reason ->
            Text(
                text = reason,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp * s),
                color = MutedGray,
                fontSize = 13.sp * s,
                lineHeight = 18.sp * s,
            )
        }

        // A 1dp * s divider closes each row. With no separate separator items, the last row also
        // ends with one.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp * s)
                .height(1.dp * s)
                .background(appDividerColor),
        )
    }
}

/**
 * Grey page backdrop behind the white record card.
 */
private val PageBackground = Color(0xFFE2E2E2)
/**
 * Amount colour for status 5 or 6.
 */
private val RefundGreen = Color(0xFF57C051)
/**
 * Secondary text: time, order number, reason, footer and empty message.
 */
private val MutedGray = Color(0xFF8A8A8A)

/** 后端退款 / 拒绝 */
private const val STATUS_FAILED = 6

/**
 * Paired with STATUS_FAILED in WithdrawRecordRow to decide the refunded colour.
 */
private const val STATUS_REJECTED = 5
