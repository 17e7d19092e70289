/*
 * Shows the digits in 3-4-4 groups by inserting a space before the fourth and the eighth
 * characters, leaving the stored text unchanged, and maps cursor offsets in both directions. For
 * "13812345678" the display is "138 1234 5678"; original offset 5 maps to 6, and transformed
 * offset 9 maps back to 7.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** 手机号按 3-4-4 分组、中间插空格显示的视觉变换。 */
internal class PhoneVisualTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val sb = StringBuilder()
        raw.forEachIndexed { index, c ->
            if (index == 3 || index == 7) sb.append(' ')
            sb.append(c)
        }
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 3 -> offset
                offset <= 7 -> offset + 1
                else -> offset + 2
            }

            // Transformed offset 4 sits after the first space and 8 sits before the second space;
            // both map back by subtracting one.
            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 3 -> offset
                offset <= 8 -> offset - 1
                else -> offset - 2
            }
        }
        return TransformedText(AnnotatedString(sb.toString()), mapping)
    }
}
