/*
 * Builds the withdrawal screen: a balance summary, a grid of withdrawal amounts, an apply button
 * and two dialogs, all placed by absolute offsets scaled by a width factor f. WithdrawScreen reads
 * state from a wallet view model and a withdraw view model, keeps the chosen amount as a local
 * label string, and passes values and callbacks down to private composables that keep only
 * UI-local state. Both view models load once on entry. The amount list, flags, dialog and order
 * number then flow back through the collected state and decide what is drawn. Controls outside the
 * dialogs play an injected click sound before their callback.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.activity.compose.BackHandler
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Grid layout for the amount options, in unscaled units that WithdrawCard multiplies by f. Row n
 * sits at OPTION_FIRST_ROW_Y + n * OPTION_ROW_STEP, so rows start at 157, 265 and 373. A row of
 * three 95-unit cards, two 26.5 gaps and 19 + 18 of side padding spans 285 + 53 + 37 = 375,
 * exactly the card width.
 */
private const val OPTIONS_PER_ROW = 3
private const val OPTION_FIRST_ROW_Y = 157
private const val OPTION_ROW_STEP = 108
private const val OPTION_COLUMN_GAP = 26.5f

/**
 * Screen entry point. Callers supply navigation for back, the records page and the phone-binding
 * page, and the screen resolves its two view models through Koin itself.
 */
@Composable
fun WithdrawScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onViewRecords: () -> Unit,
    onOpenBindPhone: () -> Unit,
) {
    // System back calls the same onBack as the arrow in WithdrawHeader, so both exits lead to one
    // callback.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val walletViewModel: WalletViewModel = koinViewModel()
    val walletState by walletViewModel.uiState.collectAsStateWithLifecycle()
    val withdrawViewModel: WithdrawViewModel = koinViewModel()
    val withdrawState by withdrawViewModel.uiState.collectAsStateWithLifecycle()
    // Selection is held as the display label, for example "1.00元", not as a number, because option
    // cards compare against the label they build. rememberSaveable keeps it across configuration
    // changes. The initial value only sticks if the loaded list contains the same label.
    var selectedAmount by rememberSaveable { mutableStateOf("1.00元") }

    // Keyed on Unit, so both loads run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        walletViewModel.load()
        withdrawViewModel.load()
    }
    // Labels are rebuilt on each recomposition in the same "formatYuan + 元" form that WithdrawCard
    // builds and onApply parses back, so the three places must stay in step.
    val apiAmounts = withdrawState.amounts.map { "${formatYuan(it)}元" }
    LaunchedEffect(apiAmounts) {
        // If the loaded list lacks the current selection, the first option is picked. An empty
        // list leaves the selection untouched. The effect restarts only when the list content
        // changes, since List equality is structural.
        if (apiAmounts.isNotEmpty() && selectedAmount !in apiAmounts) {
            selectedAmount = apiAmounts.first()
        }
    }
    // Reloads the wallet whenever the applied order number changes to a non-null value, so the
    // shown balance follows a new application. The same number arriving again does not re-run the
    // effect, and a change back to null does nothing.
    LaunchedEffect(withdrawState.appliedOrderNo) {
        if (withdrawState.appliedOrderNo != null) walletViewModel.load()
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Scale factor for every size below. At a width of 412 dp it is 1. On a 360 dp screen it
        // is about 0.874, so the card offset of 114 becomes roughly 99.6 dp.
        val f = maxWidth.value / 412f
        Image(
            painter = painterResource(R.drawable.bg_main),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Children stack in call order from the top centre. The header is 98 units tall. The main
        // card starts at 114 and ends at 114 + 482 = 596, and the action card starts at 612,
        // leaving a 16-unit gap.
        WithdrawHeader(f, onBack)

        WithdrawCard(
            modifier = Modifier.offset(y = (114f * f).dp),
            f = f,
            balance = formatYuan(walletState.balance),
            goldNum = walletState.goldNum.toString(),
            amounts = withdrawState.amounts,
            autoPassAmount = withdrawState.autoPassAmount,
            selected = selectedAmount,
            onSelect = { selectedAmount = it },
            onShowRules = withdrawViewModel::showRules,
        )

        // The label is turned back into a number by dropping the 元 suffix, so "1.00元" yields 1.0.
        // If parsing fails, the tap does nothing and apply is not called.
        WithdrawActionCard(
            modifier = Modifier.offset(y = (612f * f).dp),
            f = f,
            isSubmitting = withdrawState.submitting,
            onApply = {
                val selectedValue = selectedAmount.removeSuffix("元").toDoubleOrNull()
                if (selectedValue != null) withdrawViewModel.apply(selectedValue)
            },
            onOpenRecords = onViewRecords,
        )

        // The rules dialog is composed only while the state's showRules flag is true. Its dismiss
        // path calls hideRules on the same view model.
        if (withdrawState.showRules) {
            WithdrawRulesDialog(
                rules = withdrawState.rules,
                onDismiss = withdrawViewModel::hideRules,
            )
        }

        // Copied to a local so the null check can smart-cast. A property read through the state
        // delegate cannot be smart-cast directly.
        val dialog = withdrawState.dialog
        if (dialog != null) {
            // The action button hands the Android context and the phone-binding navigation to the
            // view model, which decides what the action does. Cancel and outside dismissal both
            // call dismissDialog.
            WithdrawResultDialog(
                title = dialog.title,
                message = dialog.message,
                actionText = dialog.confirmText,
                onCancel = withdrawViewModel::dismissDialog,
                onAction = {
                    withdrawViewModel.handleDialogAction(context, onOpenBindPhone)
                },
            )
        }
    }
}

/** 半透明白色「提现金额」主卡片 */
@Composable
private fun WithdrawCard(
    modifier: Modifier = Modifier,
    f: Float,
    balance: String,
    goldNum: String,
    amounts: List<Double>,
    autoPassAmount: Double,
    selected: String,
    onSelect: (String) -> Unit,
    onShowRules: () -> Unit,
) {
    // Font family is read once here and passed to each option card as a parameter.
    val family = appFontFamily
    // Fixed 375 by 482 unit panel: the border is drawn first, then the translucent white fill over
    // it. clip stops any child from drawing past the rounded edge, such as a fourth option row
    // starting at 157 + 3 * 108 = 481.
    Box(
        modifier = modifier
            .width((375f * f).dp)
            .height((482f * f).dp)
            .border(
                width = (1f * f).dp,
                color = Color(0xFF000000),
                shape = RoundedCornerShape((10f * f).dp),
            )
            .background(
                color = Color(0xA6FFFFFF),
                shape = RoundedCornerShape((10f * f).dp),
            )
            .clip(RoundedCornerShape((10f * f).dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 顶部金额区
        WithdrawBalanceSummary(f, balance, goldNum, onShowRules)

        // Placed at y 129, just above the first option row at 157.
        Text(
            text = "提现金额",
            modifier = Modifier.offset(x = (19f * f).dp, y = (129f * f).dp),
            fontSize = (15f * f).sp,
            lineHeight = (18f * f).sp,
            color = Color(0xFF000000),
        )

        // chunked splits the amounts into rows of three, with the last row holding the remainder.
        // Seven amounts give rows of 3, 3 and 1, and the single card is left-aligned because
        // spacedBy places items from the start. The offset is summed in unscaled dp and then
        // multiplied by f, so row 2 lands at 373 * f. An empty list draws no rows.
        amounts.chunked(OPTIONS_PER_ROW).forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier
                    .offset(y = (OPTION_FIRST_ROW_Y + rowIndex * OPTION_ROW_STEP).dp * f)
                    .fillMaxWidth()
                    .padding(start = (19f * f).dp, end = (18f * f).dp),
                horizontalArrangement = Arrangement.spacedBy(OPTION_COLUMN_GAP.dp * f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                row.forEach { option ->
                    val amount = "${formatYuan(option)}元"
                    // An option counts as instant when it is at or below autoPassAmount. With
                    // autoPassAmount 1.0, the 1.0 option is instant and 5.0 is not. The tag text
                    // and tag drawable are chosen from the same flag.
                    val autoPass = option <= autoPassAmount
                    val tag = if (autoPass) "立即到账" else "直接提现"
                    // Matched by label string, so a card shows as selected only when its formatted
                    // label equals the stored one exactly.
                    val isSelected = selected == amount
                    val tagRes = if (autoPass) R.drawable.ic_withdraw_label else R.drawable.ic_withdraw_label_yellow
                    WithdrawOptionCard(
                        amount = amount,
                        tag = tag,
                        selected = isSelected,
                        f = f,
                        family = family,
                        tagResId = tagRes,
                        onClick = { onSelect(amount) },
                    )
                }
            }
        }
    }
}

/** 顶部金额/金币信息块 */
@Composable
private fun WithdrawBalanceSummary(
    f: Float,
    balance: String,
    goldNum: String,
    onShowRules: () -> Unit,
) {
    val family = appFontFamily
    // This block injects the sound player only for its rules button.
    val sound: SoundEffectPlayer = koinInject()
    // Coloured 112-unit strip at the top of the card. Children are placed by absolute offsets from
    // its top-left corner, so resizing one text does not move the others.
    Box(
        modifier = Modifier
            .width((375f * f).dp)
            .height((112f * f).dp)
            .background(Color(0xFFC8C56B)),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = "可提现金额（元）",
            modifier = Modifier.offset(x = (26f * f).dp, y = (9f * f).dp),
            fontSize = (18f * f).sp,
            lineHeight = (22f * f).sp,
            color = Color(0xFF000000),
            fontFamily = family,
        )
        // Balance arrives already formatted by the caller and sits just right of the coin icon,
        // which spans x 37 to 57.
        Text(
            text = balance,
            modifier = Modifier.offset(x = (63f * f).dp, y = (30f * f).dp),
            fontSize = (22f * f).sp,
            lineHeight = (26f * f).sp,
            color = Color(0xFF000000),
            fontFamily = family,
        )
        Image(
            painter = painterResource(R.drawable.ic_coin),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (37f * f).dp, y = (34f * f).dp)
                .size((20f * f).dp),
        )
        Text(
            text = "我的金币",
            modifier = Modifier.offset(x = (31f * f).dp, y = (67f * f).dp),
            fontSize = (10f * f).sp,
            lineHeight = (12f * f).sp,
            color = Color(0xFF000000),
        )
        // Gold count is the caller's toString of the wallet value, shown without further
        // formatting.
        Text(
            text = goldNum,
            modifier = Modifier.offset(x = (99f * f).dp, y = (67f * f).dp),
            fontSize = (10f * f).sp,
            lineHeight = (12f * f).sp,
            color = Color(0xFF000000),
            fontFamily = family,
        )
        Text(
            text = "10000≈1元",
            modifier = Modifier.offset(x = (31f * f).dp, y = (79f * f).dp),
            fontSize = (10f * f).sp,
            lineHeight = (13f * f).sp,
            color = Color(0xFF000000),
        )
        Image(
            painter = painterResource(R.drawable.ic_withdraw_coin_large),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (241f * f).dp, y = (21f * f).dp)
                .size((65f * f).dp),
        )
        // 规则按钮
        Box(
            modifier = Modifier
                .offset(x = (319f * f).dp)
                .background(
                    color = Color(0xFF4F4848),
                    shape = RoundedCornerShape((10f * f).dp),
                )
                .clip(RoundedCornerShape((10f * f).dp))
                .clickable {
                    // Padding follows clickable in the chain, so the padded area around the text
                    // is inside the tap target. The button has no y offset and sits flush with the
                    // strip's top edge.
                    sound.playClick()
                    onShowRules()
                }
                .padding(horizontal = (13f * f).dp, vertical = (1f * f).dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "规则",
                fontSize = (15f * f).sp,
                lineHeight = (18f * f).sp,
                color = Color(0xFFFFFFFF),
                fontFamily = family,
            )
        }
    }
}

/** 提现到账说明、提现记录入口与"申请提现"渐变按钮 */
@Composable
private fun WithdrawActionCard(
    modifier: Modifier = Modifier,
    f: Float,
    isSubmitting: Boolean,
    onApply: () -> Unit,
    onOpenRecords: () -> Unit,
) {
    val family = appFontFamily
    val sound: SoundEffectPlayer = koinInject()
    // 95-unit white panel. Like the main card, it draws the border, then the fill, then clips its
    // children to the rounded corners.
    Box(
        modifier = modifier
            .width((375f * f).dp)
            .height((95f * f).dp)
            .border(
                width = (1f * f).dp,
                color = Color(0xFF000000),
                shape = RoundedCornerShape((10f * f).dp),
            )
            .background(
                color = Color(0xFFFFFFFF),
                shape = RoundedCornerShape((10f * f).dp),
            )
            .clip(RoundedCornerShape((10f * f).dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_withdraw_success),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (33f * f).dp, y = (9f * f).dp)
                .size((25f * f).dp),
        )
        Text(
            text = "提现到账：",
            modifier = Modifier.offset(x = (64f * f).dp, y = (16f * f).dp),
            fontSize = (9f * f).sp,
            lineHeight = (11f * f).sp,
            color = Color(0xFF000000),
        )
        // A remembered interaction source paired with indication = null lets the records entry
        // respond to taps without a ripple or press highlight.
        val recordInteraction = remember { MutableInteractionSource() }
        // Fixed 84 by 35 tap area at (25, 47). The icon and label are offset inside it, so the
        // whole rectangle opens the records page, not just the text.
        Box(
            modifier = Modifier
                .offset(x = (25f * f).dp, y = (47f * f).dp)
                .width((84f * f).dp)
                .height((35f * f).dp)
                .clickable(
                    interactionSource = recordInteraction,
                    indication = null,
                    onClick = {
                        sound.playClick()
                        onOpenRecords()
                    },
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            Image(
                painter = painterResource(R.drawable.ic_withdraw_record),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (8f * f).dp, y = (5f * f).dp)
                    .size(width = (22f * f).dp, height = (25f * f).dp),
            )
            Text(
                text = "提现记录",
                modifier = Modifier.offset(x = (38f * f).dp, y = (11f * f).dp),
                fontSize = (10f * f).sp,
                lineHeight = (12f * f).sp,
                color = Color(0xFF000000),
                fontFamily = family,
            )
        }
        // Full-width wrapper with TopCenter alignment keeps the apply button centred, whatever
        // width its current label gives it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(y = (47f * f).dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            // clip then background gives the rounded gradient. clickable is disabled while
            // submitting, so repeated taps cannot call onApply again until the flag turns false.
            // Padding after clickable keeps the padded edge tappable.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape((6f * f).dp))
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(Color(0xFFFF7926), Color(0xFFFF4E18)),
                        ),
                    )
                    .bottomShadow((6f * f).dp, (4f * f).dp, (2f * f).dp)
                    .clickable(enabled = !isSubmitting) {
                        sound.playClick()
                        onApply()
                    }
                    .padding(
                        start = (31f * f).dp,
                        top = (6f * f).dp,
                        end = (30f * f).dp,
                        bottom = (5f * f).dp,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label switches to the in-progress text while submitting. Negative letter
                // spacing tightens the glyphs by 2 scaled units.
                Text(
                    text = if (isSubmitting) "提交中…" else "申请提现",
                    fontSize = (20f * f).sp,
                    lineHeight = (24f * f).sp,
                    color = Color(0xFFFFFFFF),
                    fontFamily = family,
                    letterSpacing = (-2f * f).sp,
                )
            }
        }
    }
}

/** 顶栏：返回箭头 + "提现" 标题 */
@Composable
private fun WithdrawHeader(
    f: Float,
    onBack: () -> Unit,
) {
    val family = appFontFamily
    val sound: SoundEffectPlayer = koinInject()
    // As wide as the 412-unit reference, so it fills the screen width at any scale. Its white fill
    // covers the background image behind it.
    Box(
        modifier = Modifier
            .width((412f * f).dp)
            .height((98f * f).dp)
            .background(Color(0xFFFFFFFF)),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (27f * f).dp, y = (54f * f).dp)
                .size(width = (30f * f).dp, height = (27f * f).dp)
                .clickable {
                    // The arrow image itself is the 30 by 27 unit tap target, with the default
                    // ripple. It plays the click, then calls the same onBack as the system back
                    // handler.
                    sound.playClick()
                    onBack()
                },
        )
        Text(
            text = "提现",
            modifier = Modifier.offset(x = (78f * f).dp, y = (49f * f).dp),
            fontSize = (32f * f).sp,
            lineHeight = (38f * f).sp,
            color = Color(0xFF000000),
            fontFamily = family,
        )
    }
}

/** 提现金额选项卡片，可附带角标图片 */
@Composable
private fun WithdrawOptionCard(
    amount: String,
    tag: String,
    selected: Boolean,
    f: Float,
    family: FontFamily?,
    @DrawableRes tagResId: Int? = null,
    onClick: () -> Unit,
) {
    // Each card injects its own sound player. The four colours below swap together on the selected
    // flag: red with light text when selected, white with orange text otherwise.
    val sound: SoundEffectPlayer = koinInject()
    val borderColor = if (selected) Color(0xFF000000) else Color(0xFFFFD700)
    val bgColor = if (selected) Color(0xFFE82C20) else Color(0xFFFFFFFF)
    val amountColor = if (selected) Color(0xFFFDF6F6) else Color(0xFFFF4500)
    val tagColor = if (selected) Color(0xFFFFFFFF) else Color(0xFFFF4500)
    // No ripple here; selection feedback comes only from the colour swap.
    val interaction = remember { MutableInteractionSource() }
    // 95-unit square, the width the grid constants assume. The order border, background, clip,
    // clickable makes the whole rounded square the tap target.
    Box(
        modifier = Modifier
            .size((95f * f).dp)
            .border(
                width = (1f * f).dp,
                color = borderColor,
                shape = RoundedCornerShape((5f * f).dp),
            )
            .background(
                color = bgColor,
                shape = RoundedCornerShape((5f * f).dp),
            )
            .clip(RoundedCornerShape((5f * f).dp))
            .clickable(
                interactionSource = interaction,
                indication = null,
                onClick = {
                    sound.playClick()
                    onClick()
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Top padding 31 and bottom padding 28 leave 95 - 59 = 36 units for the amount and tag
        // lines. Their line heights add up to 24 + 10 = 34.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = (31f * f).dp, bottom = (28f * f).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = amount,
                color = amountColor,
                fontSize = (20f * f).sp,
                lineHeight = (24f * f).sp,
                fontFamily = family,
            )
            Text(
                text = tag,
                color = tagColor,
                fontSize = (8f * f).sp,
                lineHeight = (10f * f).sp,
            )
        }
        // The tag image is drawn after the column, so it overlays the top-left corner above the
        // text. A null id skips the image, leaving just the coloured card.
        if (tagResId != null) {
            Image(
                painter = painterResource(tagResId),
                contentDescription = null,
                modifier = Modifier.size(width = (56f * f).dp, height = (22f * f).dp),
            )
        }
    }
}

/**
 * Modal list of rule lines with a close button. Any dismiss request, such as back or an outside
 * tap, calls the same onDismiss as the button.
 */
@Composable
private fun WithdrawRulesDialog(
    rules: List<String>,
    onDismiss: () -> Unit,
) {
    // Scale comes from the configuration width rather than BoxWithConstraints, because the dialog
    // content lives in its own window outside the screen's constraints. screenWidthDp is an Int,
    // so dividing by 412f yields a Float.
    val f = LocalConfiguration.current.screenWidthDp / 412f
    val family = appFontFamily
    val shape = RoundedCornerShape((16f * f).dp)
    Dialog(onDismissRequest = onDismiss) {
        // The outer box sizes to the card. The black box drawn first fills the same bounds shifted
        // down 2 units, so a black edge shows below the white card as a flat shadow.
        Box(modifier = Modifier.width((300f * f).dp)) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .offset(y = (2f * f).dp)
                    .background(color = Color.Black, shape = shape),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = Color.White, shape = shape)
                    .border(width = (1f * f).dp, color = Color.Black, shape = shape)
                    .padding(horizontal = (20f * f).dp, vertical = (20f * f).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "提现规则",
                    color = Color(0xFF000000),
                    fontSize = (18f * f).sp,
                    lineHeight = (22f * f).sp,
                    fontFamily = family,
                )
                Spacer(Modifier.height((12f * f).dp))
                // Rules scroll inside a box capped at 280 units, so a long list keeps the title
                // and close button on screen. An empty list leaves only the two spacers between
                // title and button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = (280f * f).dp)
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each rule gets a bullet prefix and 6 units of space below it.
                    rules.forEach { rule ->
                        Text(
                            text = "· $rule",
                            modifier = Modifier.padding(bottom = (6f * f).dp),
                            color = Color(0xFF333333),
                            fontSize = (13f * f).sp,
                            lineHeight = (20f * f).sp,
                        )
                    }
                }
                Spacer(Modifier.height((12f * f).dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((40f * f).dp)
                        .clip(RoundedCornerShape((24f * f).dp))
                        .background(
                            color = Color(0xFF2E2E2E),
                            shape = RoundedCornerShape((24f * f).dp),
                        )
                        .clickable(onClick = onDismiss),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "知道了",
                        color = Color.White,
                        fontSize = (14f * f).sp,
                        fontFamily = family,
                    )
                }
            }
        }
    }
}

/**
 * Shows the given title and message. With a non-null actionText it offers that action plus a "暂不"
 * cancel; otherwise it shows a single "知道了" button. Every cancel path, including outside
 * dismissal, calls onCancel.
 */
@Composable
private fun WithdrawResultDialog(
    title: String,
    message: String,
    actionText: String?,
    onCancel: () -> Unit,
    onAction: () -> Unit,
) {
    // Same configuration-based scale as the rules dialog, for a card 288 units wide.
    val f = LocalConfiguration.current.screenWidthDp / 412f
    val family = appFontFamily
    val shape = RoundedCornerShape((16f * f).dp)
    Dialog(onDismissRequest = onCancel) {
        Box(modifier = Modifier.width((288f * f).dp)) {
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .offset(y = (2f * f).dp)
                    .background(color = Color.Black, shape = shape),
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = Color.White, shape = shape)
                    .border(width = (1f * f).dp, color = Color.Black, shape = shape)
                    .padding(horizontal = (24f * f).dp, vertical = (24f * f).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    color = Color(0xFF000000),
                    fontSize = (18f * f).sp,
                    lineHeight = (22f * f).sp,
                    fontFamily = family,
                )
                Spacer(Modifier.height((12f * f).dp))
                Text(
                    text = message,
                    color = Color(0xFF333333),
                    fontSize = (14f * f).sp,
                    lineHeight = (22f * f).sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height((20f * f).dp))
                // The filled action button comes first and the outlined cancel second, so the
                // primary choice sits on top.
                if (actionText != null) {
                    WithdrawDialogButton(actionText, f, family, true, onAction)
                    Spacer(Modifier.height((10f * f).dp))
                    WithdrawDialogButton("暂不", f, family, false, onCancel)
                } else {
                    WithdrawDialogButton("知道了", f, family, true, onCancel)
                }
            }
        }
    }
}

/**
 * Pill button for the result dialog. The filled style draws a dark fill with a border of the same
 * colour, so no outline shows. The outlined style is white with a black border and black text.
 * Unlike the screen's other controls, it plays no click sound.
 */
@Composable
private fun WithdrawDialogButton(
    text: String,
    f: Float,
    family: FontFamily?,
    filled: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape((24f * f).dp)
    val background = if (filled) Color(0xFF2E2E2E) else Color.White
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((40f * f).dp)
            .clip(shape)
            .background(color = background, shape = shape)
            .border(width = (1f * f).dp, color = if (filled) background else Color.Black, shape = shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = if (filled) Color.White else Color.Black,
            fontSize = (14f * f).sp,
            fontFamily = family,
        )
    }
}
