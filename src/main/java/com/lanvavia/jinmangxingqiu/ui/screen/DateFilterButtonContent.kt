/*
 * Defines two shared label contents for button slots that take a RowScope body, one to confirm and
 * one to clear, each drawing its fixed text in the app font.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

/**
 * Shared top-level button content for a RowScope slot, so recomposition reuses one lambda
 * instance.
 */
internal val confirmButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { Text("确定", fontFamily = appFontFamily) }

internal val clearButtonContent: @Composable() (RowScope.() -> Unit) = @Composable { Text("清除", fontFamily = appFontFamily) }
