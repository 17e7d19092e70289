package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.model.RankingItemDto
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

import org.koin.compose.koinInject

// Ranking panel: daily and weekly tab header with the highlighted underline,
// and below it a card holding the scrollable list of ranking rows.
@Composable
private fun RankingPanel(scale: Float, vs: Float, panelHeight: Float, isDailyTab: Boolean, onTabChange: (Boolean) -> Unit, list: List<RankingItemDto>, modifier: Modifier = Modifier) {
    val player: SoundEffectPlayer = koinInject()
    val tabActiveColor = Color(0xFF64D2DA)
    val tabInactiveColor = Color(0x59000000)
    val panelW = 370f * scale
    val tabH = 54f * vs
    val cardH = 380f * vs
    val tabW = 185f * scale
    val tabRadius = 20f * scale
    val tabPad = 3f * scale
    val hPad = 12f * scale
    val vPad = 5f * vs
    Box(modifier.width(panelW.dp).height(panelHeight.dp).padding(bottom = (10f * vs).dp), contentAlignment = Alignment.TopStart) {
        Box(Modifier.width(panelW.dp).height(tabH.dp), contentAlignment = Alignment.TopStart) {
            val dailyInteraction = remember { MutableInteractionSource() }
            // Keyed on player and onTabChange, so the lambda is rebuilt only when either of them
            // changes.
            val onDailyClick = remember(player, onTabChange) { { player.playClick(); onTabChange(true) } }
            // clickable comes after padding, so only the area inside the 3*scale frame takes taps.
            // indication = null turns off the ripple, leaving the click sound as the only tap
            // feedback.
            Box(Modifier.width(tabW.dp).height(tabH.dp).clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(tabInactiveColor).padding(tabPad.dp).clickable(interactionSource = dailyInteraction, indication = null, onClick = onDailyClick), contentAlignment = Alignment.TopStart) {
                // The inner fill sits inside the padding, so the active tab shows a tabPad-wide
                // ring of the inactive colour.
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(if (isDailyTab) tabActiveColor else Color.Transparent), contentAlignment = Alignment.Center) {
                    // Font size reuses tabRadius, so it is 20*scale sp.
                    Text("今日排名", color = Color.White, fontSize = tabRadius.sp, fontFamily = appFontFamily)
                }
            }
            val weeklyInteraction = remember { MutableInteractionSource() }
            val onWeeklyClick = remember(player, onTabChange) { { player.playClick(); onTabChange(false) } }
            // Shifted right by one tab width. Two 185-wide tabs exactly fill the 370-wide panel.
            Box(Modifier.offset(x = tabW.dp).width(tabW.dp).height(tabH.dp).clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(tabInactiveColor).padding(tabPad.dp).clickable(interactionSource = weeklyInteraction, indication = null, onClick = onWeeklyClick), contentAlignment = Alignment.TopStart) {
                Box(Modifier.fillMaxSize().clip(RoundedCornerShape(topStart = tabRadius.dp, topEnd = tabRadius.dp)).background(if (isDailyTab) Color.Transparent else tabActiveColor), contentAlignment = Alignment.Center) {
                    Text("周排名", color = Color.White, fontSize = tabRadius.sp, fontFamily = appFontFamily)
                }
            }
            // Underline starts at y = 48*vs and is 6*vs tall, so it ends at 54*vs, the bottom of
            // the tab strip. Its width 364 is 370 minus tabPad on each side, so it lines up with
            // the tabs' inner edges.
            Box(Modifier.offset(x = tabPad.dp, y = (48f * vs).dp).width((364f * scale).dp).height((6f * vs).dp).clip(RoundedCornerShape(tabPad.dp)).background(tabActiveColor))
        }
        // The offset moves the card down by tabH so it starts under the tab strip.
        val cardModifier = Modifier.width(panelW.dp).height(cardH.dp).offset(y = tabH.dp).clip(RoundedCornerShape(bottomStart = tabRadius.dp, bottomEnd = tabRadius.dp)).background(tabInactiveColor).padding(start = hPad.dp, top = vPad.dp, end = hPad.dp, bottom = (8f * vs).dp)
        Box(modifier = cardModifier, contentAlignment = Alignment.TopStart) {
            val scrollState = rememberScrollState()
            Column(modifier = Modifier.verticalScroll(scrollState), verticalArrangement = Arrangement.spacedBy(vPad.dp), horizontalAlignment = Alignment.Start) {
                // Rows keep list order and are not sorted by rank. An empty list leaves the card
                // empty.
                for (dto in list) {
                    // Only ranks 1 to 3 get their own badge colours. Every other value, including
                    // duplicates or 0, gets the blue pair.
                    val (badge1, badge2) = when (dto.rank) {
                        1 -> Color(0xFFFFA60F) to Color(0xFFED9600)
                        2 -> Color(0xFFD0DAEE) to Color(0xFFEDFCFC)
                        3 -> Color(0xFFFFB873) to Color(0xFFFFE2B8)
                        else -> Color(0xFF6F8FE8) to Color(0xFF9FB3F7)
                    }
                    RankingRow_NJGNPVo(scale = scale, vs = vs, rank = dto.rank, nickname = dto.nickname, avatar = dto.avatar, correctCount = dto.correctCount, score = dto.score, rankBadgeColor1 = badge1, rankBadgeColor2 = badge2)
                }
            }
        }
    }
}
