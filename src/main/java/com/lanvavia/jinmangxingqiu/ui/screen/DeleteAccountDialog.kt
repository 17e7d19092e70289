/*
 * Renders the account-deletion dialog and chooses its title, body and buttons from whichever
 * DeleteAccountUiState variant the caller passes in. DeleteAccountDialog draws the card and its
 * body, and ButtonsFor then adds the matching buttons. The smaller helpers all receive the same
 * scale factor s, so every size follows the screen width. The dialog never changes the state
 * itself: it only calls onConfirm, onRetry or onDismiss, and it ignores dismiss requests while the
 * state is Submitting.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

/**
 * Delete-account status / confirm / failure dialog. One composable renders
 * every presentation state of [DeleteAccountUiState].
 *
 * The blocked state has a single acknowledgement button, the confirm state
 * has Cancel + Confirm, the failed state has Cancel + Retry, and loading or
 * submitting only ever shows a progress hint.
 */
@Composable
fun DeleteAccountDialog(
    state: DeleteAccountUiState,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Sizes are scaled relative to a 412dp-wide reference screen.
    val s = LocalConfiguration.current.screenWidthDp / 412f
    // The same shape is reused for the shadow, the fill and the border so their corners line up.
    // For example, on a 360dp-wide screen s is about 0.874, which gives a corner radius of about
    // 14dp.
    val shape = RoundedCornerShape((16 * s).dp)

    Dialog(
        onDismissRequest = {
            // Submitting is non-dismissable; every other state closes on
            // outside tap / back key.
            if (state !is DeleteAccountUiState.Submitting) onDismiss()
        },
    ) {
        // The outer Box fixes the card width at 288*s, which is 288dp on the 412dp reference
        // screen. Both children below take their size from this width.
        Box(modifier = Modifier.width((288 * s).dp)) {
            // Box stacks its children in order, so this black layer is drawn first and sits under
            // the card. matchParentSize gives it the card's exact size, and the 2*s downward
            // offset lets its bottom edge show as a hard shadow.
            Box(
                modifier = Modifier
                    .offset(y = (2 * s).dp)
                    .matchParentSize()
                    .background(Color.Black, shape),
            )
            // The modifier order matters here. The background and border are applied before the
            // padding, so the 24*s padding insets the content inside the outlined card rather than
            // around it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, shape)
                    .border((1 * s).dp, Color.Black, shape)
                    .padding(horizontal = (24 * s).dp, vertical = (24 * s).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = titleOf(state),
                    color = Color(0xFF333333),
                    fontSize = (16 * s).sp,
                    fontFamily = appFontFamily,
                    textAlign = TextAlign.Center,
                    lineHeight = (24 * s).sp,
                )
                Spacer(modifier = Modifier.height((12 * s).dp))
                when (state) {
                    is DeleteAccountUiState.Loading -> ProgressHint("正在检查账号状态…", s)
                    is DeleteAccountUiState.Confirm -> {
                        Text(
                            text = "注销后将失去：",
                            modifier = Modifier.fillMaxWidth(),
                            color = Color(0xFF333333),
                            fontSize = (13 * s).sp,
                            fontFamily = appFontFamily,
                            lineHeight = (19 * s).sp,
                        )
                        Spacer(modifier = Modifier.height((6 * s).dp))
                        // Under the fixed heading, the Confirm state lists every item in
                        // state.losses as a bullet line.
                        MessageList(state.losses, s)
                    }
                    is DeleteAccountUiState.Submitting -> ProgressHint("正在注销，请稍候…", s)
                    is DeleteAccountUiState.Blocked -> MessageList(state.blocks, s)
                    is DeleteAccountUiState.Failed -> {
                        Text(
                            text = state.message,
                            color = Color(0xFF333333),
                            fontSize = (14 * s).sp,
                            textAlign = TextAlign.Center,
                            lineHeight = (20 * s).sp,
                        )
                    }
                }
                // ButtonsFor adds its own top spacer only when it draws buttons. Because of this,
                // the Loading and Submitting layouts end right after the progress hint with no
                // trailing gap.
                ButtonsFor(state, s, onConfirm, onRetry, onDismiss)
            }
        }
    }
}

@Composable
private fun ButtonsFor(
    state: DeleteAccountUiState,
    s: Float,
    onConfirm: () -> Unit,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    // No actionable button while loading or during the final submission.
    if (state is DeleteAccountUiState.Loading || state is DeleteAccountUiState.Submitting) return
    Spacer(modifier = Modifier.height((20 * s).dp))
    // The Blocked state gets a single full-width filled button, and it only dismisses the dialog.
    if (state is DeleteAccountUiState.Blocked) {
        // Only an acknowledgement; there is no account action to take.
        DialogButton(
            text = "知道了",
            filled = true,
            s = s,
            modifier = Modifier.fillMaxWidth(),
            onClick = onDismiss,
        )
    } else {
        // Both buttons use weight(1f), so they split the remaining width evenly. At s = 1 the
        // content width is 288 - 48 = 240dp, and after the 12dp gap each button is 114dp wide.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy((12 * s).dp),
            verticalAlignment = Alignment.Top,
        ) {
            DialogButton(
                text = "取消",
                filled = false,
                s = s,
                modifier = Modifier.weight(1f),
                onClick = onDismiss,
            )
            // Every state except Loading, Submitting and Blocked reaches this row. Failed swaps in
            // the Retry label and the onRetry callback, while every other state gets Confirm and
            // onConfirm.
            val failed = state is DeleteAccountUiState.Failed
            DialogButton(
                text = if (failed) "重试" else "确认注销",
                filled = true,
                s = s,
                modifier = Modifier.weight(1f),
                onClick = if (failed) onRetry else onConfirm,
            )
        }
    }
}

@Composable
private fun ProgressHint(text: String, s: Float) {
    // Centres a small spinner above one line of grey status text. Both are scaled by s like the
    // rest of the dialog.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(
            modifier = Modifier.size((20 * s).dp),
            color = Color(0xFF2E2E2E),
            strokeWidth = (2 * s).dp,
        )
        Spacer(modifier = Modifier.height((10 * s).dp))
        Text(
            text = text,
            color = Color(0xFF666666),
            fontSize = (13 * s).sp,
        )
    }
}

@Composable
private fun MessageList(lines: List<String>, s: Float) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy((6 * s).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each entry is shown as its own full-width line prefixed with a middle dot. An empty list
        // adds no lines, so the column takes up no height.
        lines.forEach { line ->
            Text(
                text = "· $line",
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF666666),
                fontSize = (13 * s).sp,
                lineHeight = (19 * s).sp,
            )
        }
    }
}

/**
 * This is an expression when with no else branch, so it only compiles if every subtype is covered,
 * and adding a variant forces a title to be chosen here. Loading and Submitting deliberately share
 * the same neutral title.
 */
private fun titleOf(state: DeleteAccountUiState): String = when (state) {
    is DeleteAccountUiState.Confirm -> "确认注销账号？"
    is DeleteAccountUiState.Loading -> "注销账号"
    is DeleteAccountUiState.Blocked -> "暂时无法注销"
    is DeleteAccountUiState.Submitting -> "注销账号"
    is DeleteAccountUiState.Failed -> "注销失败"
}

@Composable
private fun DialogButton(
    text: String,
    filled: Boolean,
    s: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The corner radius of 24*s is more than half the 40*s height, so both ends of the button come
    // out fully round.
    val shape = RoundedCornerShape((24 * s).dp)
    val bg = if (filled) Color(0xFF2E2E2E) else Color.White
    val fg = if (filled) Color.White else Color(0xFF333333)
    // The modifier order matters here. clip comes before clickable so the ripple stays inside the
    // rounded shape, and clickable comes last so the whole box is the touch target. Only outlined
    // buttons get a black border.
    Box(
        modifier = modifier
            .height((40 * s).dp)
            .clip(shape)
            .background(bg, shape)
            .let { if (filled) it else it.border((1 * s).dp, Color.Black, shape) }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = fg,
            fontSize = (14 * s).sp,
            fontFamily = appFontFamily,
        )
    }
}
