/*
 * Draws one reward tier as a narrow card built from a RewardPacketUi value. The tier state alone
 * decides the card colour, the button label and whether a tap gets through. A tap reports only the
 * tier index, so the caller maps it back to the tier's own data.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

/**
 * 邀请返赠红包：金额、进度文案与状态按钮。仅 [RewardPacketState.CLAIMABLE] 可点，
 * 点击以档位下标回调 onOpen。尺寸按设计稿宽 412 乘以 scale 缩放。
 */
@Composable
internal fun InviteRewardPacket(ui: RewardPacketUi, scale: Float, onOpen: (Int) -> Unit) {
    // Shared by the click guard, the button fill and the label colour, so all three change
    // together when the state becomes CLAIMABLE.
    val claimable = ui.state == RewardPacketState.CLAIMABLE
    // Exhaustive when with no else branch: a new RewardPacketState value will not compile here
    // until it has a label.
    val actionText = when (ui.state) {
        RewardPacketState.CLAIMABLE -> "领取"
        RewardPacketState.CLAIMED -> "已领取"
        RewardPacketState.IN_PROGRESS -> "进行中"
        RewardPacketState.LOCKED -> "未解锁"
    }
    // The end padding comes before the width, so at scale 1 the card is 86dp wide with a 10dp gap
    // on its right outside the rounded shape. Clip comes before background so the fill keeps the
    // corners. Clickable comes before the inner padding, so the whole card, padding included,
    // takes the tap.
    Column(
        modifier = Modifier
            .padding(end = (10f * scale).dp)
            .width((86f * scale).dp)
            .clip(RoundedCornerShape((8f * scale).dp))
            .background(if (ui.state == RewardPacketState.CLAIMED) Color(0xFFBDBDBD) else Color(0xFFE33A24))
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((8f * scale).dp))
            .clickable(enabled = claimable) { onOpen(ui.tierIndex) }
            .padding(vertical = (10f * scale).dp, horizontal = (6f * scale).dp),
        verticalArrangement = Arrangement.spacedBy((4f * scale).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The amount is printed as given, with no rounding here, followed by the yuan sign.
        Text(
            text = "${ui.amount}元",
            color = Color(0xFFF7D200),
            fontSize = (18f * scale).sp,
            lineHeight = (22f * scale).sp,
            fontFamily = appFontFamily,
        )
        // secondLine arrives ready from RewardPacketUi; it is centred and has no line limit, so it
        // can wrap inside the narrow card.
        Text(
            text = ui.secondLine,
            color = Color.White,
            fontSize = (11f * scale).sp,
            lineHeight = (14f * scale).sp,
            textAlign = TextAlign.Center,
        )
        // RoundedCornerShape(50) is a percentage, so the 24dp-high pill keeps fully round ends at
        // any scale.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height((24f * scale).dp)
                .clip(RoundedCornerShape(50))
                .background(if (claimable) Color(0xFFF6C75B) else Color(0x33FFFFFF)),
            contentAlignment = Alignment.Center,
        ) {
            // Black text on the yellow pill when claimable and white on the translucent pill
            // otherwise, so the label stays readable on both.
            Text(
                text = actionText,
                color = if (claimable) Color.Black else Color.White,
                fontSize = (12f * scale).sp,
                fontFamily = appFontFamily,
            )
        }
    }
}
