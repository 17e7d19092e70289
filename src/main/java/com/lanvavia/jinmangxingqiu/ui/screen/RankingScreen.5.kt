package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.data.model.RankingItemDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow

// Card with the current user's avatar, nickname, score and weekly rank.
@Composable
private fun MyRecordCard(scale: Float, dto: RankingItemDto?, modifier: Modifier = Modifier) {
    // With no record at all the card still renders, as "我" with 0 points.
    val nickname = dto?.nickname ?: "我"
    val score = dto?.score ?: 0
    // A missing record and a missing rank both show "1000+", so the rank slot never stays empty.
    val rank = dto?.rank?.let { ranking -> ranking.toString() } ?: "1000+"
    // A missing avatar becomes an empty string so the blank check below picks the bundled default
    // image.
    val avatar = dto?.avatar ?: ""
    // Every size is multiplied by scale; at scale 1 the card is 335 by 77 dp. Clipping comes
    // before background so the fill keeps the rounded corners.
    Box(
        modifier = modifier
            .width((335 * scale).dp)
            .height((77 * scale).dp)
            .clip(RoundedCornerShape((10 * scale).dp))
            .border((1 * scale).dp, Color.Black, RoundedCornerShape((10 * scale).dp))
            .background(Color(0xFF6EB858))
            .bottomShadow((10 * scale).dp, (4 * scale).dp, (1 * scale).dp, Color(0x80000000))
    ) {
        // The 70 dp box holds the 60 dp circle plus the name, which starts at 50 dp and so
        // overlaps the circle's lower 10 dp.
        Box(
            modifier = Modifier
                .offset(x = (30 * scale).dp, y = (4 * scale).dp)
                .width((60 * scale).dp)
                .height((70 * scale).dp)
        ) {
            val imgModifier = Modifier
                .size((60 * scale).dp)
                .clip(CircleShape)
                .border((1 * scale).dp, Color.Black, CircleShape)
            // isBlank also treats whitespace-only URLs as absent, so they skip the network load.
            if (avatar.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = imgModifier,
                    contentScale = ContentScale.Crop
                )
            } else {
                // On load failure the same default drawable is shown, so a broken URL looks the
                // same as no avatar.
                AsyncImage(
                    model = avatar,
                    contentDescription = null,
                    modifier = imgModifier,
                    contentScale = ContentScale.Crop,
                    error = painterResource(R.drawable.default_avatar)
                )
            }
            Text(
                text = nickname,
                fontSize = (14 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (50 * scale).dp)
            )
        }
        // At scale 1 the score column spans x 113–209 and the rank column 218–314, leaving 21 dp
        // on the right of the 335 dp card.
        Box(
            modifier = Modifier
                .width((96 * scale).dp)
                .offset(x = (113 * scale).dp, y = (8 * scale).dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Text(
                text = "分值记录",
                fontSize = (13 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                modifier = Modifier.offset(y = (6 * scale).dp)
            )

            // The pill starts 22 dp down, just below the label's 6 dp offset plus its 16 dp line
            // height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (22 * scale).dp)
                    .clip(RoundedCornerShape((5 * scale).dp))
                    .background(Color(0x80000000))
                    .padding(top = (6 * scale).dp, bottom = (6 * scale).dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "${score}分",
                    fontSize = (18 * scale).sp,
                    lineHeight = (16 * scale).sp,
                    color = Color(0xFFDBFC00),
                    fontFamily = appFontFamily
                )
            }
        }
        Box(
            modifier = Modifier
                .offset(x = (218 * scale).dp, y = (8 * scale).dp)
                .width((96 * scale).dp)
                .height((56 * scale).dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = "周排名",
                fontSize = (13 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (6 * scale).dp)
            )
            // Kept to one line so "1000+" doesn't wrap in the 96 dp column.
            Text(
                text = rank,
                fontSize = (16 * scale).sp,
                lineHeight = (16 * scale).sp,
                color = Color.White,
                fontFamily = appFontFamily,
                softWrap = false,
                maxLines = 1,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (28 * scale).dp)
            )
        }
    }
}
