/*
 * Shows a short message in a dark rounded box that closes itself. The caller owns the message: a
 * null value draws nothing, and any non-null value starts a timer that calls back so the caller
 * can set it to null. A tap on the box calls the same callback at once.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** 提示自动消失前的停留时长。 */
private const val HINT_SHOW_MS = 2_000L

/**
 * 居中提示浮层：message 为 null 时不显示；点击或停留 [HINT_SHOW_MS] 后调用 onDismiss 清除。
 * 尺寸按设计稿宽 412 乘以 s 缩放。
 */
@Composable
fun HintOverlay(
    message: String?,
    fontFamily: FontFamily,
    s: Float,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
) {
    // Returning before the effect also takes the timer out of composition, so a message that turns
    // null early cancels its pending dismiss.
    if (message == null) return
    // Lets the running timer and the click handler call the newest onDismiss without restarting
    // the timer when only the lambda changes.
    val dismiss by rememberUpdatedState(onDismiss)
    // Keyed on the text, so a new message restarts the timer.
    LaunchedEffect(message) {
        delay(HINT_SHOW_MS)
        // Not reached if the message changes or becomes null within the two seconds, because the
        // effect is cancelled first.
        dismiss()
    }
    Box(
        modifier = modifier
            .widthIn(max = (300f * s).dp)
            .clip(RoundedCornerShape((10f * s).dp))
            .background(Color(0xCC000000))
            .clickable { dismiss() }
            .padding(horizontal = (20f * s).dp, vertical = (12f * s).dp),
    ) {
        Text(
            text = message,
            color = Color.White,
            fontSize = (14f * s).sp,
            lineHeight = (20f * s).sp,
            fontFamily = fontFamily,
            textAlign = TextAlign.Center,
        )
    }
}
