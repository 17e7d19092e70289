package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow
import org.koin.compose.koinInject

/**
 * The click sound is triggered before onStartGame runs.
 */
private fun startChallengeButtonClick(
    player: SoundEffectPlayer,
    onStartGame: () -> Unit
) {
    player.playClick()
    onStartGame()
}

@Composable
private fun ReturnButton(
    ratio: Float,
    onReturn: () -> Unit,
    modifier: Modifier = Modifier
) {
    val player = koinInject<SoundEffectPlayer>()
    // Every size below scales by ratio. For example, ratio 1.5 gives a 150 by 85.5 dp button with
    // 15 dp corners and 34.5 and 42 sp text.
    val cr = 10f * ratio
    val dp100 = (100f * ratio).dp
    val dp57 = (57f * ratio).dp
    val dp1 = (1f * ratio).dp
    val sp23 = (23f * ratio).sp
    val sp28 = (28f * ratio).sp
    val dp10 = cr.dp
    val dp6 = (6f * ratio).dp
    val dp2 = (2f * ratio).dp
    // Plays the click sound before running the return action
    val onClick = remember(player, onReturn) {
        { player.playClick(); onReturn() }
    }
    // clip comes before clickable so the ripple stays inside the rounded shape, and the border
    // uses the same radius as the clip.
    Box(
        modifier = modifier
            .width(dp100)
            .height(dp57)
            .clip(RoundedCornerShape(dp10))
            .clickable(onClick = onClick)
            .border(dp1, Color.Black, RoundedCornerShape(dp10))
            .background(Color(0xFFFF5973))
            .bottomShadow(dp10, dp6, dp2, Color(0x6E000000)),
        contentAlignment = Alignment.Center
    ) {
        OutlinedText(
            "返回",
            sp23,
            sp28,
            ratio
        )
    }
}
