package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.times
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.data.model.RankingItemDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

// The champion card composable and the outline colour it draws its text with.
// OutlinedText is declared elsewhere in this file.
private val OutlineColor = Color(0xFF0D204D)

/**
 * Lays out a 351×219 design grid. Widths and x offsets scale by scale, heights and y offsets by
 * hs, and text and avatar size follow scale only. With scale 1.2 the card is 421.2 dp wide.
 */
@Composable
private fun ChampionCard(
    scale: Float,
    hs: Float,
    topic: QuizTopic,
    champion: RankingItemDto?,
    topTitle: String,
    bottomTitle: String
) {
    // A null champion still draws the card, showing 0 points, 0 correct and the default avatar.
    val score = champion?.score ?: 0
    val correctCount = champion?.correctCount ?: 0
    // An empty string takes the isBlank branch below, so no image request is made.
    val avatar = champion?.avatar ?: ""
    val cardW = 351f * scale
    val cardH = 219f * hs
    // Box does not clip. The 225-high layer moved up 6 pokes 6 above the card, while its bottom
    // meets the card's 219 edge.
    Box(
        modifier = Modifier.width(cardW.dp).height(cardH.dp)
    ) {
        // 金榜图层，上移6、右移17
        Box(
            modifier = Modifier
                .width(316f * scale .dp)
                .height(225f * hs .dp)
                .offset(x = (17f * scale).dp, y = (-6f * hs).dp)
        ) {
            // scale.dp binds before the multiply. The imported Float×Dp times gives the same size
            // as (316f * scale).dp.
            Image(
                painter = painterResource(R.drawable.msohyqtk_jh0x805),
                contentDescription = null,
                modifier = Modifier
                    .width(316f * scale.dp)
                    .height(225f * hs.dp)
            )
            // 标题飘带
            Box(
                modifier = Modifier
                    .offset(x = (66f * scale).dp, y = (43f * hs).dp)
                    .width((184f * scale).dp)
                    .height((59f * hs).dp)
            ) {
                Image(painterResource(R.drawable.msohyqtn_11wes71), null,
                    modifier = Modifier.size((26f * scale).dp, (47f * hs).dp).align(Alignment.CenterStart))
                // The 184-wide ribbon minus two 26-wide ends leaves 132, so this 140-wide box
                // overlaps each end by 4.
                Box(
                    modifier = Modifier
                        .width((140f * scale).dp).height((48f * hs).dp)
                        .align(Alignment.Center)
                ) {
                    // Blank or whitespace-only titles fall back to the topic's own titles.
                    OutlinedText(
                        topTitle.ifBlank { topic.topTitle }, (20f * scale).sp, (24f * scale).sp,
                        scale, Modifier.align(Alignment.TopCenter)
                    )
                    OutlinedText(
                        bottomTitle.ifBlank { topic.bottomTitle }, (20f * scale).sp, (24f * scale).sp,
                        scale, Modifier.align(Alignment.BottomCenter)
                    )
                }
                Image(painterResource(R.drawable.msohyqts_ymd46ki), null,
                    modifier = Modifier.size((26f * scale).dp, (47f * hs).dp).align(Alignment.CenterEnd))
            }
            // 头像 70×70
            if (avatar.isBlank()) {
                Image(
                    painter = painterResource(R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (111f * hs).dp).size((70f * scale).dp).clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // A failed load shows the same default avatar as the blank branch. Nothing is set
                // for the loading state.
                AsyncImage(
                    model = avatar, contentDescription = null,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (111f * hs).dp).size((70f * scale).dp).clip(CircleShape),
                    error = painterResource(R.drawable.default_avatar),
                    contentScale = ContentScale.Crop
                )
            }
            // 分数
            Text(
                text = "${score}分", modifier = Modifier.align(Alignment.TopCenter).offset(y = (165f * hs).dp),
                color = Color(0xFFFFFF00), fontSize = (20f * scale).sp, fontFamily = appFontFamily,
            )
            // 上届冠军
            Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = (104f * hs).dp),) {
                // The label sits at y 104, above the avatar's 111, and overlaps it. Declared later
                // in the Box, it draws on top.
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    "上届冠军".forEach { ch ->
                        Box {
                            // 描边：上下左右各偏移1
                            val ol = (1f * scale).dp
                            // The four shifted copies must come before the white one so it paints
                            // over them. Each character gets its own outline.
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(x = ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(x = -ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(y = ol))
                            Text(ch.toString(), color = OutlineColor, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp, modifier = Modifier.offset(y = -ol))
                            // 白字
                            Text(ch.toString(), color = Color.White, fontSize = (13f * scale).sp, fontFamily = appFontFamily, lineHeight = (16f * scale).sp)
                        }
                    }
                }
            }
            // 答对题数
            Text(
                text = "答对${correctCount}题", modifier = Modifier.align(Alignment.TopCenter).offset(y = (189f * hs).dp),
                color = Color(0xFFFF6B00), fontSize = (15f * scale).sp, fontFamily = appFontFamily,
                lineHeight = (18f * scale).sp,
            )
        }
    }
}
