package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateCoinRoll(coinRoll: Animatable<Float, AnimationVector1D>, gold: Long) {
    // Adds to the target, so a roll already in progress goes on to the sum of both awards. For
    // example, 500 + 200 animates to 700 over 1200 ms.
    val target = coinRoll.targetValue + gold
    coinRoll.animateTo(
        target.toFloat(),
        animationSpec = tween(1200, easing = FastOutSlowInEasing)
    )
}
