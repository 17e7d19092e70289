/*
 * Supplies one reusable BoxWithConstraints content lambda that fills the box with the pack-task
 * feed ad, sized from the box's own constraints.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Passes the box's max constraints in pixels; an unbounded parent makes these
 * Constraints.Infinity.
 */
internal val packTaskFeedAdContent: @Composable() (BoxWithConstraintsScope.() -> Unit) = @Composable {
        // Pixels, not dp, are passed, e.g. a bounded 360×200 px box gives slotWidthPx 360 and
        // slotHeightPx 200.
        PackTaskFeedAd(
            slotWidthPx = constraints.maxWidth,
            slotHeightPx = constraints.maxHeight,
            modifier = Modifier.fillMaxSize(),
        )
    }
