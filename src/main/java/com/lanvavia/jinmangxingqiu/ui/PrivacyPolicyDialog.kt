/*
 * Draws the first-run consent dialog, with every size multiplied by a factor taken from a
 * 412dp-wide design. Two links open the user agreement or the privacy policy in AgreementOverlay,
 * and two buttons hand control back through onAgree or onExit. The only local state is which
 * agreement is open. The overlay's onBack clears it, which returns the user to the dialog.
 */
package com.lanvavia.jinmangxingqiu.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvavia.jinmangxingqiu.ui.screen.AGREEMENT_TYPE_PRIVACY
import com.lanvavia.jinmangxingqiu.ui.screen.AGREEMENT_TYPE_USER
import com.lanvavia.jinmangxingqiu.ui.screen.AgreementOverlay
import com.lanvavia.jinmangxingqiu.ui.screen.agreementTitle
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

/**
 * 首次启动的隐私政策弹窗：可查看《用户协议》《隐私政策》，同意后继续，不同意则退出。
 * canDismiss 时返回键等同「不同意并退出」。
 */
@Composable
fun PrivacyPolicyDialog(canDismiss: Boolean, onAgree: () -> Unit, onExit: () -> Unit) {
    // Scale factor from screen width, for example 360 / 412 ≈ 0.874. At that scale the 300dp card
    // comes out at about 262dp and the 17sp title at about 14.9sp.
    val f = LocalConfiguration.current.screenWidthDp / 412f
    // Null while no agreement is shown. After a link tap it holds AGREEMENT_TYPE_USER or
    // AGREEMENT_TYPE_PRIVACY.
    var openType by remember { mutableStateOf<String?>(null) }
    // Tapping outside never closes the dialog. Back closes it only when canDismiss, and then
    // routes through onExit, so the dialog cannot disappear without one of the two outcomes.
    Dialog(
        onDismissRequest = { if (canDismiss) onExit() },
        properties = DialogProperties(dismissOnBackPress = canDismiss, dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .width(300.dp * f)
                .background(Color.White, RoundedCornerShape(16.dp * f))
                .border(1.dp * f, Color.Black, RoundedCornerShape(16.dp * f))
                .padding(24.dp * f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("用户协议与隐私政策", color = Color(0xFF333333), fontSize = 17.sp * f, fontWeight = FontWeight.Bold, fontFamily = appFontFamily)
            Spacer(Modifier.height(12.dp * f))
            Text(
                "欢迎使用！在使用前请仔细阅读并同意以下协议，我们将按协议保护你的个人信息。",
                color = Color(0xFF666666), fontSize = 14.sp * f, lineHeight = 21.sp * f, fontFamily = appFontFamily,
            )
            Spacer(Modifier.height(8.dp * f))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp * f)) {
                // Both links come from one loop. Each tap stores its type, and the bracketed title
                // text comes from agreementTitle.
                listOf(AGREEMENT_TYPE_USER, AGREEMENT_TYPE_PRIVACY).forEach { type ->
                    Text(
                        "《${agreementTitle(type)}》",
                        color = Color(0xFF1A6FFF), fontSize = 14.sp * f, fontFamily = appFontFamily,
                        modifier = Modifier.clickable { openType = type },
                    )
                }
            }
            Spacer(Modifier.height(20.dp * f))
            // Equal weights split the row width evenly between the two buttons at any scale.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp * f)) {
                PrivacyButton("不同意并退出", filled = false, scale = f, modifier = Modifier.weight(1f), onClick = onExit)
                PrivacyButton("同意", filled = true, scale = f, modifier = Modifier.weight(1f), onClick = onAgree)
            }
        }
    }
    // Composed outside the Dialog and only while openType is set. onBack resets the state to null,
    // so the overlay leaves composition and the consent dialog remains.
    openType?.let { type -> AgreementOverlay(type = type, onBack = { openType = null }) }
}

/**
 * Pill button whose colours flip with filled: a dark fill with white text for the agreeing action,
 * and a white fill with dark text for the exit action. Height, corners, border and font size are
 * all multiplied by scale.
 */
@Composable
private fun PrivacyButton(text: String, filled: Boolean, scale: Float, modifier: Modifier, onClick: () -> Unit) {
    // The same shape is used for clip, background and border, so the tap ripple and the outline
    // both stay inside the rounded corners.
    val shape = RoundedCornerShape(24.dp * scale)
    Box(
        modifier = modifier
            .height(40.dp * scale)
            .clip(shape)
            .background(if (filled) Color(0xFF2E2E2E) else Color.White, shape)
            .border(1.dp * scale, Color.Black, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (filled) Color.White else Color(0xFF333333), fontSize = 14.sp * scale, fontFamily = appFontFamily)
    }
}
