/*
 * Shows a modal notice with a message and one confirm button, sized in proportion to the screen
 * width. The screen width in dp is divided by 412 to get a scale factor, which then multiplies
 * every size, radius, padding and font size. Tapping the button calls onConfirm, and a dismiss
 * request calls onDismiss, which does nothing by default, so the caller must stop composing the
 * dialog to hide it.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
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
 * 闯关受限提示弹窗
 * 尺寸按屏幕宽度相对 412dp 等比缩放
 */
@Composable
fun ChallengeLimitDialog(
    message: String,
    onConfirm: () -> Unit,
    confirmText: String = "知道了",
    onDismiss: () -> Unit = {}
) {
    val sw = LocalConfiguration.current.screenWidthDp
    // For example, a 360dp-wide screen gives 360 / 412 ≈ 0.874, so the 288dp card becomes about
    // 252dp wide; a 412dp screen keeps every size unchanged.
    val scale = sw / 412f
    val shape = RoundedCornerShape((16f * scale).dp)

    Dialog(onDismissRequest = onDismiss) {
        Box(modifier = Modifier.width((288f * scale).dp), contentAlignment = Alignment.TopStart) {
            // The shadow box takes its size from the column beside it and is shifted down by 2
            // scaled dp, so only a thin black strip shows below the card.
            Box(
                modifier = Modifier
                    .offset(y = (2f * scale).dp)
                    .matchParentSize()
                    .background(Color.Black, shape)
            )
            // Declared after the shadow so it draws on top; the white background goes before the
            // border so the border stays visible.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, shape)
                    .border((1f * scale).dp, Color.Black, shape)
                    .padding(vertical = (24f * scale).dp, horizontal = (24f * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = message,
                    fontSize = (16f * scale).sp,
                    color = Color(0xFF333333),
                    textAlign = TextAlign.Center,
                    lineHeight = (24f * scale).sp
                )
                Spacer(modifier = Modifier.height((20f * scale).dp))
                // Clipping before clickable keeps the touch ripple inside the pill; the 24 scaled
                // dp radius exceeds half the 40 dp height, so both ends are fully rounded.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((40f * scale).dp)
                        .clip(RoundedCornerShape((24f * scale).dp))
                        .background(Color(0xFF2E2E2E), RoundedCornerShape((24f * scale).dp))
                        .clickable(onClick = onConfirm),
                    contentAlignment = Alignment.Center
                ) {
                    // Only the button label sets appFontFamily; the message uses the default font.
                    Text(
                        text = confirmText,
                        color = Color.White,
                        fontSize = (14f * scale).sp,
                        fontFamily = appFontFamily
                    )
                }
            }
        }
    }
}
