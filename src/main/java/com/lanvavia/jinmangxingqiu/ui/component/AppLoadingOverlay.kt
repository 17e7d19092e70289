/*
 * Draws a full-screen loading layer: a translucent scrim that swallows taps, holding a black
 * rounded box with a spinning icon and optional white text. An infinite transition supplies the
 * rotation angle. Every size is its base dp or sp value multiplied by scale.
 */
package com.lanvavia.jinmangxingqiu.ui.component

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.R

/**
 * 25% black, so the screen below stays visible but dimmed.
 */
private val LoadingScrim = Color.Black.copy(alpha = 0.25f)

/** 全屏 loading：半透明 scrim + 居中黑色圆角容器，文字可选。
 *  全屏拦截点击，防止加载中触发底层按钮。 */
@Composable
fun AppLoadingOverlay(
    scale: Float,
    modifier: Modifier = Modifier,
    text: String? = null
) {
    // The angle runs linearly from 0 to 360 every 800ms and then restarts at 0; since 360 and 0
    // look the same, the spin appears continuous.
    val rotation by rememberInfiniteTransition(label = "appLoading").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "appLoadingRotation"
    )
    // The clickable has an empty onClick and no indication, so taps are consumed without a ripple
    // and nothing below receives them.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(LoadingScrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = {}
            ),
        contentAlignment = Alignment.Center
    ) {
        // 有文字时容器放大以容纳文字
        val boxSize = if (text == null) 70f else 106f
        // Example: scale 1.5 with text gives a 159dp box, 15dp corners, a 63dp icon, a 12dp gap
        // and 21sp text.
        Column(
            modifier = Modifier
                .size((boxSize * scale).dp)
                .clip(RoundedCornerShape((10f * scale).dp))
                .background(Color.Black),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // contentDescription is null, so accessibility services skip the spinner image.
            Image(
                painter = painterResource(R.drawable.ic_login_loading),
                contentDescription = null,
                modifier = Modifier
                    .size((42f * scale).dp)
                    .rotate(rotation)
            )
            if (text != null) {
                Spacer(modifier = Modifier.height((8f * scale).dp))
                Text(
                    text = text,
                    color = Color.White,
                    fontSize = (14f * scale).sp
                )
            }
        }
    }
}
