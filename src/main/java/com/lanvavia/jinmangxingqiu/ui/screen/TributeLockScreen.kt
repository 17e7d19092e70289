/*
 * Renders a full-screen list of cash still locked from apprentices' tributes, read from the shared
 * WalletViewModel's state. TributeLockScreen asks the view model to load once, keeps only
 * apprentices with a nonzero locked amount and, if any remain, shows a summary card with the
 * state's locked total followed by one card per apprentice. Every size is multiplied by a scale
 * taken from the screen width, so the layout grows and shrinks with the screen. Both cards format
 * amounts through yuanText, so they share one money format.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.data.model.TributeApprenticeDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.viewmodel.koinViewModel

private val PageBackground = Color(0xFFE2E2E2)
private val MutedGray = Color(0xFF8A8A8A)
private const val TRIBUTE_LOCK_TITLE = "进贡待解锁"
private const val TRIBUTE_LOCK_NOTE = "下级进贡折算的现金先记在这里，下级提现到账后才转入可提现余额"

/**
 * 进贡待解锁明细页：汇总锁定现金，并按徒弟逐条列出。
 */
@Composable
fun TributeLockScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
) {
    // Sends the system back gesture to the same onBack callback that the header's back button
    // gets.
    BackHandler(onBack = onBack)
    val viewModel = koinViewModel<WalletViewModel>()
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so the load runs once when the screen enters composition and not again on the
    // recompositions that its own state updates cause.
    LaunchedEffect(Unit) { viewModel.loadTributeLock() }

    // 锁定现金为 0 的徒弟不展示
    val rows = state.tributeApprentices.filter { it.lockedCash > 0.0 }

    BoxWithConstraints(modifier = modifier.fillMaxSize().background(PageBackground)) {
        // Scale is width divided by 412. For example, a 412dp-wide screen gives 1.0, so 20f
        // padding stays 20dp, while a 360dp screen gives about 0.87, so the same padding becomes
        // about 17.5dp.
        val scale = maxWidth.value / 412f
        Column(modifier = Modifier.fillMaxSize()) {
            AssetRecordHeader(scale = scale, title = "待解锁明细", onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Empty covers both an empty list and a list where every locked amount is zero. In
                // both cases the summary card is hidden too, whatever tributeLockedTotal holds.
                if (rows.isEmpty()) {
                    Text(
                        text = "暂无待解锁明细",
                        modifier = Modifier.padding(start = (20f * scale).dp, top = (24f * scale).dp),
                        color = MutedGray,
                        fontSize = (15f * scale).sp,
                        fontFamily = appFontFamily,
                    )
                } else {
                    // The total is read straight from state and is not summed from the filtered
                    // rows.
                    TributeLockSummaryCard(
                        fontFamily = appFontFamily,
                        lockedTotal = state.tributeLockedTotal,
                        scale = scale,
                        modifier = Modifier
                            .padding(start = (20f * scale).dp, end = (20f * scale).dp, top = (8f * scale).dp),
                    )
                    // Cards sit inside a verticalScroll Column rather than a lazy list, so all of
                    // them are composed at once.
                    rows.forEach { row ->
                        TributeApprenticeLockCard(
                            apprentice = row,
                            fontFamily = appFontFamily,
                            scale = scale,
                            modifier = Modifier
                                .padding(start = (20f * scale).dp, end = (20f * scale).dp, top = (10f * scale).dp),
                        )
                    }
                    Spacer(modifier = Modifier.height((24f * scale).dp))
                }
            }
        }
    }
}

@Composable
private fun TributeLockSummaryCard(
    fontFamily: FontFamily,
    lockedTotal: Double,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Clipping before the background keeps the white fill inside the rounded corners, and the
    // border is then drawn on top with the same radius.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * scale).dp))
            .background(Color.White)
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((10f * scale).dp))
            .padding(horizontal = (14f * scale).dp, vertical = (12f * scale).dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = TRIBUTE_LOCK_TITLE,
                color = Color.Black,
                fontSize = (14f * scale).sp,
                lineHeight = (17f * scale).sp,
            )
            Text(
                text = yuanText(lockedTotal),
                color = Color.Black,
                fontSize = (17f * scale).sp,
                lineHeight = (20f * scale).sp,
                fontFamily = fontFamily,
            )
        }
        Spacer(modifier = Modifier.height((2f * scale).dp))
        Text(
            text = TRIBUTE_LOCK_NOTE,
            color = Color(0x99000000),
            fontSize = (11f * scale).sp,
            lineHeight = (15f * scale).sp,
        )
    }
}

@Composable
private fun TributeApprenticeLockCard(
    apprentice: TributeApprenticeDto,
    fontFamily: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape((10f * scale).dp))
            .background(Color.White)
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((10f * scale).dp))
            .padding(horizontal = (14f * scale).dp, vertical = (12f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Falls back to a label built from the apprentice id when the nickname is empty or only
        // whitespace.
        val nick = apprentice.nickname.ifBlank { "徒弟${apprentice.apprenticeUserId}" }
        // weight(1f) gives the name whatever row width is left after the spacer and amount are
        // measured. A long name is cut to one line with an ellipsis instead of pushing the amount
        // off the card.
        Text(
            text = nick,
            color = Color(0xB3000000),
            fontSize = (13f * scale).sp,
            lineHeight = (16f * scale).sp,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.width((8f * scale).dp))
        Text(
            text = yuanText(apprentice.lockedCash),
            color = Color.Black,
            fontSize = (15f * scale).sp,
            lineHeight = (18f * scale).sp,
            fontFamily = fontFamily,
        )
    }
}

/**
 * Puts the yuan sign in front of whatever formatYuan returns.
 */
private fun yuanText(amount: Double): String = "¥${formatYuan(amount)}"
