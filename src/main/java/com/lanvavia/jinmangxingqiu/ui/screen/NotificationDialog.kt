/*
 * Shows a modal dialog with a title, a centered message and one confirm button, all sized against
 * a 412dp reference width so the dialog scales with the screen. A black rounded box, shifted
 * slightly down, sits behind the white bordered card to draw a drop shadow. Both confirming and
 * dismissing run onConfirm, so the caller decides when the dialog goes away.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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

@Composable
fun NotificationDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit
) {
    // For example, on a 360dp-wide screen scale is about 0.874, so the 288dp card becomes about
    // 252dp wide and the 18sp title about 15.7sp.
    val rawScreenWidth = LocalConfiguration.current.screenWidthDp.toFloat()
    // Sizes are scaled relative to a 412dp-wide reference screen
    val scale = rawScreenWidth / 412f
    val shape = RoundedCornerShape((16f * scale).dp)

    // A back press or an outside tap also calls onConfirm. The dialog closes only when the caller
    // removes it from composition in that callback.
    Dialog(onDismissRequest = onConfirm) {
        Box(
            modifier = Modifier.width((288f * scale).dp),
            contentAlignment = Alignment.TopStart
        ) {
            // This box is declared first, so it is drawn underneath. matchParentSize gives it the
            // card's size without changing measurement, and the scaled 2dp y offset leaves a dark
            // strip below the card's bottom edge.
            Box(
                modifier = Modifier
                    .offset(y = (2f * scale).dp)
                    .matchParentSize()
                    .background(Color.Black, shape)
            )
            // The background and the border use the same shape, so the fill and the outline follow
            // the same rounded corners.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, shape)
                    .border((1f * scale).dp, Color.Black, shape)
                    .padding(horizontal = (24f * scale).dp, vertical = (24f * scale).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = Color.Black,
                    fontSize = (18f * scale).sp,
                    fontFamily = appFontFamily,
                    lineHeight = (22f * scale).sp
                )
                Spacer(Modifier.height((12f * scale).dp))
                // Only the message sets centered text alignment. If the title wraps onto several
                // lines, those lines are not centered.
                Text(
                    text = message,
                    color = Color(0xFF333333),
                    fontSize = (14f * scale).sp,
                    textAlign = TextAlign.Center,
                    lineHeight = (22f * scale).sp
                )
                Spacer(Modifier.height((20f * scale).dp))
                // clip comes before clickable, so the press ripple stays inside the pill shape.
                // The scaled 24dp radius is larger than half of the scaled 40dp height, so both
                // ends are fully round.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((40f * scale).dp)
                        .clip(RoundedCornerShape((24f * scale).dp))
                        .background(Color(0xFF2E2E2E), RoundedCornerShape((24f * scale).dp))
                        .clickable { onConfirm() },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "知道了",
                        color = Color.White,
                        fontSize = (14f * scale).sp,
                        fontFamily = appFontFamily
                    )
                }
            }
        }
    }
}
