/*
 * Shows a bottom sheet where the user converts gold coins to cash by hand. The sheet takes its
 * state from ManualExchangeViewModel and its click sound from Koin. ManualExchangeSheet loads data
 * and focuses the input when the sheet opens, then layers a fading scrim under a sliding panel.
 * ExchangePanel works out the cash estimate from the state's input, rate and feeRate, and sends
 * typing, quick-pick amounts and submit back to the view model. A result dialog appears whenever
 * the state holds a message. Sizes scale with screen width against a 412dp baseline.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.currentKoinScope
import androidx.compose.runtime.withFrameNanos

@Composable 
fun ManualExchangeSheet(visible: Boolean, onDismiss: () -> Unit) { 
    val viewModel: ManualExchangeViewModel = koinViewModel() 
    val uiState by viewModel.uiState.collectAsStateWithLifecycle() 
    val scope = currentKoinScope() 
    // remember keyed on the Koin scope looks the player up once per scope rather than on every
    // recomposition.
    val soundEffectPlayer = remember(scope) { scope.get<SoundEffectPlayer>() } 
    val inputFocusRequester = remember { FocusRequester() } 
    // Keyed on visible, so the effect restarts each time the sheet opens or closes but only acts
    // on opening. Waiting one frame lets the text field compose and attach inputFocusRequester
    // before requestFocus runs, since requestFocus needs an attached requester. The further 220 ms
    // wait comes before the keyboard is asked for.
    LaunchedEffect(visible) { 
        if (visible) { 
            viewModel.loadInfo() 
            withFrameNanos {} 
            delay(220L) 
            inputFocusRequester.requestFocus() 
        } 
    } 
    // Enabled only while visible, so back presses are not intercepted when the sheet is hidden.
    BackHandler(enabled = visible, onBack = onDismiss) 
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) { 
        // A 360dp-wide screen gives 360 / 412 ≈ 0.874, so a 25.dp corner becomes about 21.8dp.
        val scale = maxWidth.value / 412f 
        // The scrim fades on its own while the panel slides. Tapping it dismisses the sheet, and
        // the null indication means no ripple shows across the whole screen.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(),
            exit = fadeOut(),
        ) { 
            Box( 
                modifier = Modifier 
                    .fillMaxSize() 
                    .background(SheetScrim) 
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onDismiss,
                    ), 
            ) 
        } 
        // The panel sits at the bottom, padded by the bottom safe-drawing insets so it stays above
        // the system bars and keyboard. The slide lambda receives the panel's full height, so the
        // panel enters from just below the edge and leaves back out that way.
        AnimatedVisibility( 
            visible = visible, 
            modifier = Modifier 
                .align(Alignment.BottomCenter) 
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom)), 
            enter = slideInVertically { it }, 
            exit = slideOutVertically { it }, 
        ) { 
            Box(modifier = Modifier.fillMaxWidth()) { 
                ExchangePanel(
                    scale = scale,
                    state = uiState,
                    inputFocusRequester = inputFocusRequester,
                    onInputChange = viewModel::onInputChange,
                    onPickAmount = { amount ->
                        soundEffectPlayer.playClick()
                        viewModel.pickAmount(amount)
                    },
                    onSubmit = {
                        soundEffectPlayer.playClick()
                        viewModel.submit()
                    },
                )
                // Declared after ExchangePanel in the same Box, so it draws on top of the panel's
                // top-end corner.
                CloseButton(
                    scale = scale,
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd),
                ) 
            } 
        } 
    } 
    // Lives outside both AnimatedVisibility blocks, so a result message shows even if the sheet
    // has been closed. Confirming clears the message through the view model.
    uiState.message?.let { message ->
        ExchangeResultDialog(
            message = message,
            onConfirm = viewModel::dismissMessage,
        )
    }
} 
@Composable private fun ExchangePanel( 
    scale: Float, 
    state: ManualExchangeUiState, 
    inputFocusRequester: FocusRequester, 
    onInputChange: (String) -> Unit, 
    onPickAmount: (Long) -> Unit, 
    onSubmit: () -> Unit, 
) { 
    // Empty, non-numeric or out-of-Long-range input becomes 0, so the estimate shows zero instead
    // of failing. Example: input 5000, rate 0.0001, feeRate 0.1 gives gross 0.5, netCash 0.45 and
    // platformFee 0.05.
    val gold = state.input.toLongOrNull() ?: 0L 
    // Every value below is recomputed on each recomposition from the current input, so the
    // estimate follows each keystroke.
    val grossCash = gold * state.rate 
    val netCash = grossCash * (1.0 - state.feeRate) 
    val platformFee = grossCash - netCash 
    // Coins needed for one yuan. A rate of 0.0001 gives 10000. A rate of zero or below gives 0,
    // and the rate line further down then shows empty text.
    val coinsPerYuan = if (state.rate > 0.0) (1.0 / state.rate).roundToLong() else 0L 
    // The empty tap detector makes the panel itself a tap target, so a tap on blank panel space is
    // not taken as a tap on the dismissing scrim behind it.
    Column( 
        modifier = Modifier 
            .fillMaxWidth() 
            .clip(RoundedCornerShape(topStart = 25.dp * scale, topEnd = 25.dp * scale)) 
            .background(SheetPanelBackground) 
            // Consumes taps on the panel itself
            .pointerInput(Unit) { detectTapGestures { } } 
            .padding( 
                start = 15.dp * scale, 
                top = 16.dp * scale, 
                end = 16.dp * scale, 
                bottom = 33.dp * scale, 
            ), 
        verticalArrangement = Arrangement.Top, 
        horizontalAlignment = Alignment.Start, 
    ) { 
        Text( 
            text = "金币余额：${state.goldNum}", 
            modifier = Modifier.fillMaxWidth(), 
            color = SheetTitleText, 
            fontSize = 16.sp * scale, 
            textAlign = TextAlign.Center, 
            lineHeight = 22.sp * scale, 
        ) 
        Text( 
            text = if (coinsPerYuan > 0L) "${coinsPerYuan}金币≈1元" else "", 
            modifier = Modifier.fillMaxWidth(), 
            color = SheetMutedText, 
            fontSize = 12.sp * scale, 
            textAlign = TextAlign.Center, 
            lineHeight = 17.sp * scale, 
        ) 
        Row( 
            modifier = Modifier 
                .fillMaxWidth() 
                .padding(top = 16.dp * scale) 
                .height(50.dp * scale) 
                .clip(RoundedCornerShape(5.dp * scale)) 
                .background(SheetInputBackground) 
                .padding(horizontal = 13.dp * scale), 
            verticalAlignment = Alignment.CenterVertically, 
        ) { 
            CoinBadge(scale) 
            Box( 
                modifier = Modifier 
                    .weight(1f) 
                    .padding(start = 8.dp * scale), 
                contentAlignment = Alignment.TopStart, 
            ) { 
                // The hint draws in the same Box under the text field and appears only while the
                // input is empty.
                if (state.input.isEmpty()) { 
                    Text( 
                        text = "请输入兑换金币数", 
                        color = SheetMutedText, 
                        fontSize = 16.sp * scale, 
                        lineHeight = 22.sp * scale, 
                    ) 
                } 
                // The field is controlled by the state. Each edit goes to onInputChange, and the
                // field shows whatever the view model stores back. The Number keyboard type only
                // picks which keyboard opens, which is why the estimate tolerates non-numeric
                // text.
                BasicTextField( 
                    value = state.input, 
                    onValueChange = onInputChange, 
                    modifier = Modifier 
                        .fillMaxWidth() 
                        .focusRequester(inputFocusRequester), 
                    textStyle = TextStyle( 
                        color = Color.Black,
                        fontSize = 16.sp * scale,
                    ), 
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), 
                    singleLine = true, 
                    cursorBrush = SolidColor(Color.Black), 
                ) 
            } 
        } 
        Text( 
            text = "单次最少兑换${state.minGold}金币", 
            modifier = Modifier.padding(start = 1.dp * scale, top = 7.dp * scale), 
            color = SheetMutedText, 
            fontSize = 14.sp * scale, 
            lineHeight = 20.sp * scale, 
        ) 
        // Quick-pick chips appear only when minGold is positive. With minGold 1000 they offer
        // 1000, 2000 and 4000, and the last chip picks the whole goldNum balance.
        if (state.minGold > 0L) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 15.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(14.dp * scale, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                AmountChip("${state.minGold}", scale) { onPickAmount(state.minGold) }
                AmountChip("${state.minGold * 2}", scale) { onPickAmount(state.minGold * 2) }
                AmountChip("${state.minGold * 4}", scale) { onPickAmount(state.minGold * 4) }
                AmountChip("全部兑换", scale, highlighted = true) { onPickAmount(state.goldNum) }
            }
        }
        // Shows the netCash and platformFee computed above from the current input.
        Text( 
            text = "预计到手 ${formatYuan(netCash)}元（手续费 ${formatYuan(platformFee)}元）", 
            modifier = Modifier.padding(start = 1.dp * scale, top = 12.dp * scale), 
            color = SheetTitleText, 
            fontSize = 14.sp * scale, 
            lineHeight = 20.sp * scale, 
        ) 
        // The fee percentage comes from percentText, so a feeRate of 0.1 reads as 10%.
        Text( 
            text = "手动实时兑换需扣除${percentText(state.feeRate)}手续费，建议您等系统自动结算", 
            modifier = Modifier.padding(start = 18.dp * scale, top = 12.dp * scale), 
            color = SheetNoteText, 
            fontSize = 14.sp * scale, 
            lineHeight = 20.sp * scale, 
        ) 
        // While submitting, the button turns grey and ignores clicks, so a second submit cannot
        // start until the view model clears submitting.
        Box( 
            modifier = Modifier 
                .fillMaxWidth() 
                .padding( 
                    start = 40.dp * scale, 
                    top = 28.dp * scale, 
                    end = 39.dp * scale, 
                ) 
                .height(40.dp * scale) 
                .clip(RoundedCornerShape(20.dp * scale)) 
                .background(if (state.submitting) SheetButtonDisabled else SheetButtonRed) 
                .clickable(enabled = !state.submitting, onClick = onSubmit), 
            contentAlignment = Alignment.Center, 
        ) { 
            Text( 
                text = if (state.submitting) "提交中…" else "立即兑换",
                color = Color.White, 
                fontSize = 24.sp * scale, 
                fontFamily = appFontFamily, 
            ) 
        } 
    } 
} 
/**
 * Gives a 44dp touch area around a 24dp icon, inset 4dp from the panel's top-end corner.
 */
@Composable 
private fun CloseButton(scale: Float, onClick: () -> Unit, modifier: Modifier = Modifier) { 
    Box( 
        modifier = modifier 
            .padding(top = 4.dp * scale, end = 4.dp * scale) 
            .size(44.dp * scale) 
            .clickable(onClick = onClick), 
        contentAlignment = Alignment.Center, 
    ) { 
        Image( 
            painter = painterResource(id = R.drawable.ic_exchange_close), 
            contentDescription = "关闭兑换面板", 
            modifier = Modifier.size(24.dp * scale), 
        ) 
    } 
} 
@Composable 
private fun CoinBadge(scale: Float) { 
    Image( 
        painter = painterResource(id = R.drawable.ic_exchange_coin), 
        contentDescription = null, 
        modifier = Modifier.size(25.dp * scale), 
    ) 
} 
/**
 * Clip and border come before clickable, so the ripple stays inside the rounded shape. Height and
 * padding come after it, so the whole chip area responds to taps. Highlighted changes only the
 * text colour.
 */
@Composable 
private fun AmountChip(
    text: String,
    scale: Float,
    highlighted: Boolean = false,
    onClick: () -> Unit,
) { 
    Box( 
        modifier = Modifier 
            .clip(RoundedCornerShape(5.dp * scale)) 
            .border( 
                width = 1.dp * scale, 
                color = SheetChipBorder, 
                shape = RoundedCornerShape(5.dp * scale), 
            ) 
            .clickable(onClick = onClick) 
            .height(33.dp * scale) 
            .padding(horizontal = 18.dp * scale), 
        contentAlignment = Alignment.Center, 
    ) { 
        Text( 
            text = text, 
            color = if (highlighted) Color.Black else SheetChipText, 
            fontSize = 14.sp * scale, 
            lineHeight = 20.sp * scale, 
        ) 
    } 
}
/**
 * Shows a result message on a white card with a confirm button.
 */
@Composable
private fun ExchangeResultDialog(
    message: String,
    onConfirm: () -> Unit,
) {
    // Scale is taken from the configuration here because this dialog composes outside the sheet's
    // BoxWithConstraints.
    val scale = LocalConfiguration.current.screenWidthDp / 412f
    val shape = RoundedCornerShape(16.dp * scale)
    // Back presses and taps outside call onConfirm too, so every way out clears the message the
    // same way.
    Dialog(onDismissRequest = onConfirm) {
        Box(modifier = Modifier.width(288.dp * scale)) {
            // Drawn first and shifted 2dp down behind the white card, so only a thin black edge
            // shows below the card.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .offset(y = 2.dp * scale)
                    .background(Color.Black, shape),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, shape)
                    .border(1.dp * scale, Color.Black, shape)
                    .padding(horizontal = 24.dp * scale, vertical = 24.dp * scale),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = message,
                    color = Color.Black,
                    fontSize = 15.sp * scale,
                    fontFamily = appFontFamily,
                    lineHeight = 23.sp * scale,
                )
                Spacer(modifier = Modifier.height(18.dp * scale))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(40.dp * scale)
                        .clip(RoundedCornerShape(20.dp * scale))
                        .background(Color(0xFF2E2E2E), RoundedCornerShape(20.dp * scale))
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "知道了",
                        color = Color.White,
                        fontSize = 14.sp * scale,
                        fontFamily = appFontFamily,
                    )
                }
            }
        }
    }
}
/**
 * Turns a fraction into percent text, dropping decimals when the result is a whole number within
 * 0.0001. A rate of 0.1 gives 10.000000000000002, which rounds to "10%". A rate of 0.055 gives
 * 5.5, which is not whole, so it goes through formatYuan before the percent sign.
 */
private fun percentText(rate: Double): String { 
    val percent = rate * 100.0
    val rounded = percent.roundToInt() 
    return if (abs(percent - rounded) < 0.0001) "$rounded%" else "${formatYuan(percent)}%" 
} 
/**
 * The 0x..000000 colours are black at partial opacity, so the panel's light grey shows through.
 * For example, 0x99 is about 60% and the scrim's 0xCC is about 80%.
 */
private val SheetPanelBackground = Color(0xFFF5F7FA) 
private val SheetInputBackground = Color(0x0D000000) 
private val SheetTitleText = Color(0xFF262626) 
private val SheetMutedText = Color(0x99000000) 
private val SheetNoteText = Color(0xB2000000) 
private val SheetChipBorder = Color(0x66000000) 
private val SheetChipText = Color(0x66000000) 
private val SheetButtonRed = Color(0xFFC92E2E) 
private val SheetButtonDisabled = Color(0xFFB0B0B0) 
private val SheetScrim = Color(0xCC000000)
