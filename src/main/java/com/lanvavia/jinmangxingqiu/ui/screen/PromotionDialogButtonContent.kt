/*
 * Keeps the fixed confirm and cancel labels for the promotion page's dialog buttons as top-level
 * lambdas, so every dialog reuses the same instances instead of building new ones.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * No fontFamily is given, so these labels use the current LocalTextStyle font.
 */
internal val promotionConfirmButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { Text("确定") }

internal val promotionCancelButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { Text("取消") }
