/*
 * Supplies the block page's exit-button content as a reusable RowScope lambda that draws grey
 * text.
 */
package com.lanvavia.jinmangxingqiu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object RiskBlockLabels {
  /** 拦截页「退出应用」按钮文字 */
  internal val exitButtonText: @Composable RowScope.() -> Unit = {
    Text(
      "退出应用",
      color = Color(0xFF999999))
  }
}
