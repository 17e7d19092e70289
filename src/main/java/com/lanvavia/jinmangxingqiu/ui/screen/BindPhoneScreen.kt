/*
 * Renders a phone-binding form whose content comes entirely from BindPhoneViewModel's uiState,
 * collected in a lifecycle-aware way. Text edits and taps go back into the view model through
 * onPhoneChange, onCodeChange, sendCode and submit, and the screen reports outward only through
 * onBack and onSuccess. Every size is multiplied by a scale derived from the available width, so
 * proportions hold on any screen. The two private field composables share one pill-shaped row
 * style and draw a placeholder under their BasicTextField while its value is empty, and a tip
 * overlay appears whenever the state carries a tipMessage.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Colors are ARGB hex. BindTipBackground has alpha 0xB2 (178 of 255, about 70% opaque), so the
 * form stays faintly visible behind a tip.
 */
private val BindBackground = Color(0xFFF7F8FA)
private val BindGreen = Color(0xFF57C051)
private val BindTextColor = Color(0xFF333333)
private val BindPlaceholderColor = Color(0xFFC8C9CC)
private val BindSubtitleColor = Color(0xFF969799)
private val BindTipBackground = Color(0xB2000000)

/**
 * The default viewModel is resolved from Koin, so a caller can pass its own instance. onSuccess is
 * driven only by the state's bindSuccess flag, never directly by the submit tap.
 */
@Composable
fun BindPhoneScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: BindPhoneViewModel = koinViewModel(),
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The click sound plays before each action it accompanies (back, send code, submit), so the
    // feedback comes ahead of any navigation the callback triggers.
    val sounds = koinInject<SoundEffectPlayer>()

    // Keyed on bindSuccess, so onSuccess runs each time it turns true, and again if the screen
    // re-enters composition while it is still true. Recomposing while it stays true does not call
    // it again.
    LaunchedEffect(state.bindSuccess) {
        if (state.bindSuccess) onSuccess()
    }

    // BoxWithConstraints exposes maxWidth for the scale computation. imePadding shrinks the box
    // while the keyboard is open, which keeps the form above it.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(BindBackground)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Scale factor relative to a 412dp-wide design.
        val scale = maxWidth.value / 412f
        // For example, on a 360dp-wide screen scale = 360 / 412 ≈ 0.874, so this padding is about
        // 14dp and the 28-unit title becomes about 24.5sp.
        val horizontalPadding = 16f * scale

        // clickable comes after size, so the tap area is only the scaled icon (30×27 units).
        // statusBarsPadding comes before padding, so the top gap is measured below the status bar.
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = (12f * scale).dp, top = horizontalPadding.dp)
                .size((30f * scale).dp, (27f * scale).dp)
                .clickable {
                    sounds.playClick()
                    onBack()
                },
        )

        // Unlike the back icon, the column does not apply statusBarsPadding, so its 96-unit top
        // offset is not shifted by the status bar inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = horizontalPadding.dp,
                    top = (96f * scale).dp,
                    end = horizontalPadding.dp,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "绑定手机号",
                color = Color.Black,
                fontSize = (28f * scale).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily,
                lineHeight = (40f * scale).sp,
            )

            Spacer(Modifier.height((10f * scale).dp))

            Text(
                text = "绑定后才能提现，也是新手任务之一",
                color = BindSubtitleColor,
                fontSize = (13f * scale).sp,
                lineHeight = (18f * scale).sp,
            )

            Spacer(Modifier.height((32f * scale).dp))

            BindPhoneField(
                phone = state.phone,
                onPhoneChange = viewModel::onPhoneChange,
                scale = scale,
            )
            Spacer(Modifier.height((24f * scale).dp))
            // Whether the send button is tappable depends only on canSendCode from the state. The
            // countdown only changes the label.
            BindCodeField(
                code = state.code,
                onCodeChange = viewModel::onCodeChange,
                countdown = state.countdown,
                canSendCode = state.canSendCode,
                onSendCode = {
                    sounds.playClick()
                    viewModel.sendCode()
                },
                scale = scale,
            )

            Spacer(Modifier.height((32f * scale).dp))

            // One flag, canSubmit, sets both the half-transparent look and the disabled click, so
            // appearance and behaviour cannot disagree. The corner radius (100 units) exceeds half
            // the height (22 units), which makes the ends fully round.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((44f * scale).dp)
                    .clip(RoundedCornerShape((100f * scale).dp))
                    .background(BindGreen.copy(alpha = if (state.canSubmit) 1f else 0.5f))
                    .clickable(enabled = state.canSubmit) {
                        sounds.playClick()
                        viewModel.submit()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // isSubmitting only swaps the label for a spinner. Whether a second tap goes
                // through is decided by canSubmit alone.
                if (state.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((20f * scale).dp),
                        color = Color.White,
                        strokeWidth = (2f * scale).dp,
                    )
                } else {
                    Text(
                        text = "确认绑定",
                        color = Color.White,
                        fontSize = (14f * scale).sp,
                        fontFamily = appFontFamily,
                    )
                }
            }
        }

        // Declared last in the BoxWithConstraints, so the tip draws above the form. It is centered
        // horizontally by the box's TopCenter alignment and pushed down 300 units. With maxLines =
        // 1, a message wider than the screen is cut to a single line.
        state.tipMessage?.let { message ->
            Box(
                modifier = Modifier
                    .offset(y = (300f * scale).dp)
                    .widthIn(min = (154f * scale).dp)
                    .clip(RoundedCornerShape((8f * scale).dp))
                    .background(BindTipBackground)
                    .padding(horizontal = (12f * scale).dp, vertical = (8f * scale).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message,
                    color = Color.White,
                    fontSize = (13f * scale).sp,
                    lineHeight = (20f * scale).sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The "+86" prefix is display text only. onPhoneChange receives the raw field text without it.
 * KeyboardType.Phone only chooses the keyboard, so any filtering of characters or length has to
 * happen in onPhoneChange.
 */
@Composable
private fun BindPhoneField(
    phone: String,
    onPhoneChange: (String) -> Unit,
    scale: Float,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((50f * scale).dp)
            .clip(RoundedCornerShape((100f * scale).dp))
            .background(Color.White)
            .padding(horizontal = (16f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_login_phone),
            contentDescription = null,
            modifier = Modifier
                .width((14f * scale).dp)
                .height((22f * scale).dp),
        )
        Spacer(Modifier.width((16f * scale).dp))
        Text(
            text = "+86",
            color = BindTextColor,
            fontSize = (13f * scale).sp,
        )
        Spacer(Modifier.width((16f * scale).dp))
        // weight(1f) gives the field whatever width the icon, prefix and spacers leave. The
        // placeholder is composed first in the same Box, so the text field lies on top of it and
        // receives the taps.
        Box(modifier = Modifier.weight(1f)) {
            if (phone.isEmpty()) BindPlaceholder(text = "请输入手机号", scale = scale)
            BasicTextField(
                value = phone,
                onValueChange = onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = BindTextColor,
                    fontSize = (13f * scale).sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                cursorBrush = SolidColor(BindGreen),
            )
        }
    }
}

/**
 * The code row pads 8 units on the right versus 16 on the left, so the send-code pill sits close
 * to the row's rounded end.
 */
@Composable
private fun BindCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    canSendCode: Boolean,
    onSendCode: () -> Unit,
    scale: Float,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((50f * scale).dp)
            .clip(RoundedCornerShape((100f * scale).dp))
            .background(Color.White)
            .padding(start = (16f * scale).dp, end = (8f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.ic_login_shield),
            contentDescription = null,
            modifier = Modifier.size((24f * scale).dp),
        )
        Spacer(Modifier.width((16f * scale).dp))
        Box(modifier = Modifier.weight(1f)) {
            if (code.isEmpty()) BindPlaceholder(text = "请输入验证码", scale = scale)
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = BindTextColor,
                    fontSize = (13f * scale).sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(BindGreen),
            )
        }
        // The send button has a fixed width of 100 units, so a long countdown label has to fit
        // within that pill.
        Spacer(Modifier.width((8f * scale).dp))
        Box(
            modifier = Modifier
                .width((100f * scale).dp)
                .height((32f * scale).dp)
                .clip(RoundedCornerShape((100f * scale).dp))
                .background(BindGreen.copy(alpha = if (canSendCode) 1f else 0.5f))
                .clickable(enabled = canSendCode, onClick = onSendCode),
            contentAlignment = Alignment.Center,
        ) {
            // Any countdown above zero shows the resend label, e.g. countdown 42 gives "42s后重发".
            // Zero or a negative value falls back to the get-code label.
            Text(
                text = if (countdown > 0) "${countdown}s后重发" else "获取验证码",
                color = Color.White,
                fontSize = (12f * scale).sp,
                fontFamily = appFontFamily,
            )
        }
    }
}

/**
 * Uses the same 13-unit font size as the fields' text style, so the placeholder lines up with
 * typed text and differs only in color.
 */
@Composable
private fun BindPlaceholder(
    text: String,
    scale: Float,
) {
    Text(
        text = text,
        color = BindPlaceholderColor,
        fontSize = (13f * scale).sp,
    )
}
