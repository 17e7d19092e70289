package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

// Daily recovery card: a small layered widget whose sizes and offsets all scale with one factor.
@Composable
private fun DailyRecoveryCard(
    scale: Float,
    remainingCards: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .width((150f * scale).dp)
            .height((39f * scale).dp)
    ) {
        Box(
            modifier = Modifier
                .offset((6f * scale).dp, (7f * scale).dp)
                .width((81f * scale).dp)
                .height((25f * scale).dp)
        ) {
            // A 50*scale corner radius exceeds half the 25*scale height, so both ends are fully
            // rounded.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xB3171313), RoundedCornerShape((50f * scale).dp)),
                contentAlignment = Alignment.Center
            ) {
                // The count is shifted right by 15*scale so it clears the refresh icon drawn over
                // the pill's left end. Dropping font padding keeps the digits visually centred in
                // the 25*scale-tall pill.
                Text(
                    text = remainingCards.toString(),
                    color = Color.White,
                    fontFamily = appFontFamily,
                    fontSize = 18.sp * scale,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                    modifier = Modifier.offset(x = (15f * scale).dp)
                )
            }
            // This is declared after the pill, so it draws on top of it. Its negative x offset
            // lets it stick slightly past the pill's left edge.
            Image(
                painter = painterResource(id = R.drawable.ic_daily_refresh),
                contentDescription = null,
                modifier = Modifier
                    .offset((-2f * scale).dp, (2f * scale).dp)
                    .size((31f * scale).dp, (21f * scale).dp)
                    .rotate(-116f)
            )
        }
        // The pill spans x 6 to 87 (times scale), so starting the label at 92*scale leaves a
        // 5*scale gap.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = (92f * scale).dp, top = (11f * scale).dp)
                .height((19f * scale).dp)
        ) {
            // Only 58*scale of width remains (150 - 92), so the label stays on one line instead of
            // wrapping.
            Text(
                text = "（每日恢复）",
                color = Color.White,
                fontSize = 10.sp * scale,
                lineHeight = 16.sp * scale,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(bottom = (2f * scale).dp, top = (1f * scale).dp)
            )
        }
    }
}
