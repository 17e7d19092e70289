package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow

/**
 * Horizontal sizes are multiplied by scale and vertical ones by vs, so the two axes can scale
 * unevenly. The segments sit at x = 0, 68 and 218, so at scale 1 the row content spans 68 + 150 +
 * 128 = 346 dp, all 60*vs tall.
 */
@Composable
private fun RankingRow(
    scale: Float,
    vs: Float,
    rank: Int,
    nickname: String,
    avatar: String,
    answerCount: Int,
    score: Int,
    rowBg: Color = Color(0xFF6F8FE8),
    badgeBg: Color = Color(0xFF9FB3F7),
    scorePillBg: Color = Color(0x7A606069),
) {
    // Only ranks 1 to 3 get their own badge. Any other value, including zero or a negative number,
    // uses the shared badge.
    val badgeRes = when (rank) {
        1 -> R.drawable.badge_rank1
        2 -> R.drawable.badge_rank2
        3 -> R.drawable.badge_rank3
        else -> R.drawable.badge_rank_other
    }
    // The child boxes below are placed by fixed x offsets, not by a Row. Changing one segment's
    // width means updating the offsets of the segments after it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((60f * vs).dp)
            .clip(RoundedCornerShape((10f * scale).dp))
            .background(Color.Transparent)
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((10f * scale).dp))
            .bottomShadow(
                cornerRadius = (10f * scale).dp,
                shadowHeight = (4f * vs).dp,
                innerStrength = (1f * vs).dp,
                shadowColor = Color(0x80000000),
            ),
    ) {
        Box(
            modifier = Modifier.offset(x = (0f * scale).dp, y = (0f * vs).dp).width((68f * scale).dp).height((60f * vs).dp).background(badgeBg),
            contentAlignment = Alignment.Center,
        ) {
            Image(painter = painterResource(id = badgeRes), contentDescription = null, modifier = Modifier.fillMaxSize().padding((8f * scale).dp))
            // The rank number is drawn on top of the badge image in translucent black, raised by
            // 5*vs.
            Text("$rank", color = Color(0x52000000), fontSize = (16f * scale).sp, fontWeight = FontWeight.Bold, fontFamily = appFontFamily, modifier = Modifier.align(Alignment.Center).offset(y = (-5f * vs).dp))
        }

        Box(
            modifier = Modifier.offset(x = (68f * scale).dp, y = (0f * vs).dp).width((150f * scale).dp).height((60f * vs).dp).background(rowBg).padding(start = (5f * scale).dp, top = (5f * vs).dp, end = (50f * scale).dp, bottom = (5f * vs).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            val placeholder = painterResource(id = R.drawable.default_avatar)
            // A blank avatar string skips loading entirely. A non-blank one shows the same default
            // avatar until the image arrives.
            if (avatar.isBlank()) {
                Image(painter = placeholder, contentDescription = null, modifier = Modifier.size((50f * scale).dp).clip(CircleShape).border((1f * scale).dp, Color.Black, CircleShape), contentScale = ContentScale.Crop)
            } else {
                AsyncImage(model = avatar, contentDescription = null, modifier = Modifier.size((50f * scale).dp).clip(CircleShape).border((1f * scale).dp, Color.Black, CircleShape), placeholder = placeholder, contentScale = ContentScale.Crop)
            }
            // The 60*scale offset clears the 50*scale avatar with a 10*scale gap. Wrapping is off,
            // so a long name stays on one line.
            Text(nickname, color = Color.White, fontSize = (16f * scale).sp, softWrap = false, maxLines = 1, modifier = Modifier.offset(x = (60f * scale).dp, y = (11f * vs).dp))
        }

        Box(
            modifier = Modifier.offset(x = (218f * scale).dp, y = (0f * vs).dp).width((128f * scale).dp).height((60f * vs).dp).background(rowBg).padding(start = (22f * scale).dp, top = (8f * vs).dp, end = (22f * scale).dp, bottom = (10f * vs).dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("答对${answerCount}题", color = Color.White, fontSize = (14f * scale).sp, fontFamily = appFontFamily, lineHeight = (17f * scale).sp)
                // The pill's height is multiplied by scale rather than vs, so it does not follow
                // vertical stretching the way the row height does.
                Box(modifier = Modifier.size((83f * scale).dp, (25f * scale).dp).background(scorePillBg, RoundedCornerShape((5f * scale).dp)).padding(start = (4f * scale).dp, top = (0f * scale).dp, end = (5f * scale).dp, bottom = (1f * scale).dp), contentAlignment = Alignment.Center) {
                    Text("${score}分", color = Color(0xFFFFFF00), fontSize = (20f * scale).sp, fontFamily = appFontFamily, lineHeight = (24f * scale).sp, softWrap = false)
                }
            }
        }
    }
}
