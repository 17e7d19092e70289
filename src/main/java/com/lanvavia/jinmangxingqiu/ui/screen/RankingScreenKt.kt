package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

private val OutlineColor = Color(0xFF0D204D)

// Draws each character twice: a stroked outline underneath and a white fill on top.
@Composable
private fun OutlinedText(text: String, fontSize: TextUnit, lineHeight: TextUnit, scale: Float, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Width is in sp, so the outline follows the user's font scale; scale 1.5 gives a 3sp stroke.
    val strokeWidth = with(density) { (2f * scale).sp.toPx() }
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // One Box per character, so the text never wraps.
        for (ch in text) {
            val s = ch.toString()
            Box(contentAlignment = Alignment.TopStart) {
                // The stroke straddles glyph edges; the fill drawn next, with identical font
                // settings, hides its inner half.
                Text(text = s, color = OutlineColor, fontSize = fontSize, fontFamily = appFontFamily, lineHeight = lineHeight, style = TextStyle(drawStyle = Stroke(width = strokeWidth)))
                Text(text = s, color = Color.White, fontSize = fontSize, fontFamily = appFontFamily, lineHeight = lineHeight)
            }
        }
    }
}
