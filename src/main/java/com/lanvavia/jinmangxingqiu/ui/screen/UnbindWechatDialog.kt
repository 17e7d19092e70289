/*
 * Shows a modal dialog asking the user to confirm unbinding, with a cancel and a confirm button
 * side by side. Every size comes from one scale factor, computed from screen width in
 * UnbindWechatDialog and passed into UnbindDialogButton so buttons and card scale together. Cancel
 * and any outside dismissal both call onDismiss, and only the confirm button calls onConfirm. The
 * dialog keeps no state, so it stays visible until the caller stops composing it.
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
 * Example: on a 360dp-wide screen the scale is 360/412, about 0.874, so the card is about 252dp
 * wide instead of 288dp.
 */
@Composable
fun UnbindWechatDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // Sizes are scaled relative to a 412dp-wide screen.
    val scale = LocalConfiguration.current.screenWidthDp / 412f
    // One shape is shared by the shadow, the background and the border so that all three corners
    // line up.
    val cardShape = RoundedCornerShape((16f * scale).dp)

    Dialog(onDismissRequest = onDismiss) {
        // The Box gets its height from the Column alone, because matchParentSize children do not
        // affect the parent's size, so the shadow always matches the card.
        Box(
            modifier = Modifier.width((288f * scale).dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Offset black card behind the content acts as a drop shadow.
            Box(
                modifier = Modifier
                    .offset(y = (2f * scale).dp)
                    .matchParentSize()
                    .background(Color.Black, cardShape)
            )
            // Padding comes after background and border, so it insets the content within the
            // bordered card rather than growing the card's outline.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, cardShape)
                    .border((1f * scale).dp, Color.Black, cardShape)
                    .padding(horizontal = (24f * scale).dp, vertical = (24f * scale).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The font size is in sp, so it grows with both this scale and the user's system
                // font scale.
                Text(
                    text = "确定要解绑微信吗？",
                    color = Color(0xFF333333),
                    fontSize = (16f * scale).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (24f * scale).sp
                )

                Spacer(modifier = Modifier.height((20f * scale).dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((12f * scale).dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal weights split the row evenly. On a 412dp screen that is 288 minus 48
                    // of padding minus the 12 gap, or 228dp, giving 114dp per button.
                    UnbindDialogButton(
                        text = "取消",
                        filled = false,
                        scale = scale,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    UnbindDialogButton(
                        text = "解绑",
                        filled = true,
                        scale = scale,
                        modifier = Modifier.weight(1f),
                        onClick = onConfirm
                    )
                }
            }
        }
    }
}

/**
 * The filled flag selects a dark button with no border, or a white button with a black outline.
 */
@Composable
private fun UnbindDialogButton(
    text: String,
    filled: Boolean,
    scale: Float,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape((24f * scale).dp)
    val containerColor = if (filled) Color(0xFF2E2E2E) else Color.White
    val contentColor = if (filled) Color.White else Color(0xFF333333)

    // Clipping before clickable keeps the press ripple inside the rounded shape.
    Box(
        modifier = modifier
            .height((40f * scale).dp)
            .clip(shape)
            .background(containerColor, shape)
            .then(
                if (filled) {
                    Modifier
                } else {
                    Modifier.border((1f * scale).dp, Color.Black, shape)
                }
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Only the button labels set appFontFamily, while the title uses the default font.
        Text(
            text = text,
            color = contentColor,
            fontSize = (14f * scale).sp,
            fontFamily = appFontFamily
        )
    }
}
