package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow
import org.koin.compose.koinInject

/** "开始挑战" button. */
@Composable
private fun StartChallengeButton(scale: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val soundPlayer = koinInject<SoundEffectPlayer>()
    // Every size and offset is a design value multiplied by scale, so the button keeps its
    // proportions; at scale 1.5 the 163×69 button becomes 244.5×103.5 dp. clip comes before
    // clickable, so the press ripple stays inside the rounded corners.
    Box(
        modifier = modifier
            .width((163 * scale).dp)
            .height((69 * scale).dp)
            .clip(RoundedCornerShape((10 * scale).dp))
            .clickable {
                // The click sound plays before onClick, so it still fires when onClick leaves this
                // screen.
                soundPlayer.playButtonClick()
                onClick()
            }
            .border((1 * scale).dp, Color.Black, RoundedCornerShape((10 * scale).dp))
            .background(Color(0xFFE9C80C))
            .bottomShadow(
                (10 * scale).dp,
                offsetY = (8 * scale).dp,
                blurRadius = (2 * scale).dp,
                shadowColor = Color(0x80000000),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // 描边标题
        OutlinedText(
            text = "开始挑战",
            textSize = (27 * scale).sp,
            smallTextSize = (16 * scale).sp,
            scale = scale,
            modifier = Modifier.align(Alignment.TopCenter).offset(y = (2 * scale).dp),
        )

        // 下方次数徽章
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (27 * scale).dp)
                .width((96 * scale).dp)
                .height((35 * scale).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The pill is offset to (15, 5) inside the 96×35 badge, so its left end sits under the
            // icon placed at x = 14.
            Box(
                modifier = Modifier
                    .offset(x = (15 * scale).dp, y = (5 * scale).dp)
                    .width((78 * scale).dp)
                    .height((21 * scale).dp)
                    .background(Color(0xB3171313), RoundedCornerShape((50 * scale).dp))
                    .border((1 * scale).dp, Color.Black, RoundedCornerShape((50 * scale).dp))
                    .padding(start = (46 * scale).dp, top = (2 * scale).dp, end = (27 * scale).dp, bottom = (3 * scale).dp),
                contentAlignment = Alignment.Center,
            ) {
                // The 46 dp start padding keeps the count clear of the icon that overlaps the
                // pill's left end.
                Text(
                    text = "1",
                    color = Color.White,
                    fontSize = (14 * scale).sp,
                    fontFamily = appFontFamily,
                    lineHeight = (16 * scale).sp,
                )
            }
            // Declared after the pill, so it draws on top of it. Rotation changes only drawing;
            // the layout box stays 26×18.
            Image(
                painter = painterResource(R.drawable.ic_daily_refresh),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = (14 * scale).dp, y = (8 * scale).dp)
                    .size(width = (26 * scale).dp, height = (18 * scale).dp)
                    .rotate(-116f),
            )
        }
    }
}
