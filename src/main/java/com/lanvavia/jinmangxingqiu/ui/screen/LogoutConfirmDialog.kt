/*
 * Shows a confirm-before-logout dialog whose sizes all scale with the screen width.
 * LogoutConfirmDialog works out the factor f once and passes it as scale to LogoutDialogButton, so
 * every dp and sp value in the dialog and its buttons grows or shrinks together. The outline
 * button and any outside dismissal both call onDismiss, and the filled button calls onConfirm.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
 * 按屏幕宽度等比缩放的退出登录二次确认弹窗：白底圆角卡片+硬投影，主次按钮等宽平分。
 */
@Composable
fun LogoutConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // 以 412dp 宽度为基准的缩放系数
    val f = LocalConfiguration.current.screenWidthDp / 412f
    Dialog(onDismissRequest = onDismiss) {
        // The card is 288dp wide on a 412dp-wide screen; on a 360dp screen f is about 0.874, so
        // the card is about 252dp wide.
        Box(modifier = Modifier.width(288.dp * f)) {
            // This black box is declared before the Column, so it is drawn behind it. Because it
            // is shifted down by 2dp*f, only a 2dp strip shows under the card's bottom edge,
            // giving the hard shadow.
            Box(
                modifier = Modifier
                    .offset(y = 2.dp * f)
                    .matchParentSize()
                    .background(Color.Black, RoundedCornerShape(16.dp * f))
            )
            // The background is set before the border, so the black outline is drawn over the
            // white fill.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(16.dp * f))
                    .border(1.dp * f, Color.Black, RoundedCornerShape(16.dp * f))
                    .padding(24.dp * f, 24.dp * f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("确定要退出登录吗？", color = Color(0xFF333333), fontSize = 16.sp * f, textAlign = TextAlign.Center, lineHeight = 24.sp * f)
                Spacer(modifier = Modifier.height(20.dp * f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp * f),
                    verticalAlignment = Alignment.Top
                ) {
                    // With weight(1f) on both buttons, each gets half of the row width left after
                    // the 12dp*f gap.
                    LogoutDialogButton("取消", filled = false, scale = f, modifier = Modifier.weight(1f), onClick = onDismiss)
                    LogoutDialogButton("退出登录", filled = true, scale = f, modifier = Modifier.weight(1f), onClick = onConfirm)
                }
            }
        }
    }
}

@Composable
private fun LogoutDialogButton(
    text: String,
    filled: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The 24dp radius is larger than half of the 40dp height. Compose shrinks the corners to fit,
    // so the button has fully round ends.
    val shape = RoundedCornerShape(24.dp * scale)
    // Clipping comes before clickable, so the press ripple stays inside the rounded shape.
    Box(
        modifier = modifier
            .height(40.dp * scale)
            .clip(shape)
            .background(if (filled) Color(0xFF2E2E2E) else Color.White, shape)
            .then(if (filled) Modifier else Modifier.border(1.dp * scale, Color.Black, shape))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only the button labels set appFontFamily. The prompt text above them uses the default
        // font.
        Text(text, color = if (filled) Color.White else Color(0xFF333333), fontSize = 14.sp * scale, fontFamily = appFontFamily)
    }
}
