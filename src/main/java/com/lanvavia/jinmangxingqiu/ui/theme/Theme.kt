package com.lanvavia.jinmangxingqiu.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import com.lanvavia.jinmangxingqiu.R

/** The app's text font: the system default. */
val appFontFamily: FontFamily = FontFamily.Default

/** PuHuiTi Regular, for the outlined coin digits. */
val puHuiTiRegularFamily: FontFamily = FontFamily(Font(R.font.puhuiti_regular))

/** The colour of the 1 dp dividers between list rows. */
val appDividerColor: Color = Color(0xFFEEEEEE)

@Composable
fun ZhiquheziTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFFFF7926), secondary = Color(0xFF6EB858)),
        content = content,
    )
}

/**
 * A hard shadow inside a rounded box's bottom edge: a band of [shadowHeight] in [shadowColor],
 * with an [innerStrength] line of the same colour along its top.
 */
fun Modifier.bottomShadow(
    cornerRadius: Dp,
    shadowHeight: Dp,
    innerStrength: Dp,
    shadowColor: Color = Color(0x80000000),
): Modifier = drawWithContent {
    drawContent()
    val band = shadowHeight.toPx()
    val radius = CornerRadius(cornerRadius.toPx())
    drawRoundRect(shadowColor, Offset(0f, size.height - band), Size(size.width, band), radius)
    drawRect(shadowColor, Offset(0f, size.height - band), Size(size.width, innerStrength.toPx()))
}
