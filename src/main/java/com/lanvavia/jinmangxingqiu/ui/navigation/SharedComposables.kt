/*
 * Holds a loading overlay lambda that screens share. It scales with the available width, so an
 * 824dp-wide box gives a scale of 2.0.
 */
package com.lanvavia.jinmangxingqiu.ui.navigation

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lanvavia.jinmangxingqiu.ui.component.AppLoadingOverlay

internal object SharedComposables {
    /** 请求广告时的加载遮罩，缩放比例以 412dp 宽度为基准 */
    internal val adLoadingOverlay: @Composable BoxWithConstraintsScope.() -> Unit = {
        AppLoadingOverlay(maxWidth.value / 412f, Modifier, "请求广告中…")
    }
}
