/*
 * Renders a screen for replacing the account's phone number. It shows the current number and the
 * new number, each followed by its own verification-code field, then a submit button, a back icon
 * and an optional tip at the bottom. Every displayed value, enable flag and countdown is read from
 * the view model's uiState, and every edit or tap is forwarded straight to the view model, so this
 * code holds no state of its own. All sizes are multiplied by one width-based scale factor. The
 * two private field composables share a placeholder that is drawn under an undecorated text field
 * while its value is empty.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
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
 * Colours used only by the composables in this file. Enabled and disabled buttons both use the
 * same green, with the alpha reduced when disabled.
 */
private val ChangeBackground = Color(0xFFF7F8FA)
private val ChangeGreen = Color(0xFF57C051)
private val ChangeTextColor = Color(0xFF333333)
private val ChangePlaceholderColor = Color(0xFFC8C9CC)
private val ChangeSubtitleColor = Color(0xFF969799)
private val ChangeTipBackground = Color(0xB2000000)

/**
 * Entry composable for the screen. The caller supplies navigation through onBack and onSuccess,
 * and the view model defaults to one resolved by Koin.
 */
@Composable
fun ChangePhoneScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: ChangePhoneViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED. Each new state value recomposes
    // every part below that reads it.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Used only to play a click sound just before a tap is forwarded.
    val soundEffectPlayer: SoundEffectPlayer = koinInject()

    // Keyed on changeSuccess, so onSuccess runs once each time the flag turns true, not on every
    // recomposition; leaving and re-entering composition while it is still true calls it again.
    LaunchedEffect(uiState.changeSuccess) {
        if (uiState.changeSuccess) {
            onSuccess()
        }
    }

    // BoxWithConstraints supplies maxWidth for the scale factor. imePadding shrinks the box while
    // the keyboard is open, and the scrollable column keeps the lower fields and the button
    // reachable.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(ChangeBackground)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Sizes are scaled relative to a 412dp-wide design.
        val scale = maxWidth.value / 412f

        // Example: with maxWidth 360dp, scale = 360 / 412 ≈ 0.874, so the 16dp side padding
        // becomes about 14dp and the 96dp top padding about 84dp. Font sizes scale the same way
        // through sp.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = (16f * scale).dp,
                    top = (96f * scale).dp,
                    end = (16f * scale).dp,
                    bottom = (32f * scale).dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "更换手机号",
                color = Color.Black,
                fontSize = (28f * scale).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily,
                lineHeight = (40f * scale).sp,
            )

            Spacer(modifier = Modifier.height((10f * scale).dp))

            Text(
                text = "需验证当前手机号与新手机号",
                color = ChangeSubtitleColor,
                fontSize = (13f * scale).sp,
                lineHeight = (18f * scale).sp,
            )

            Spacer(modifier = Modifier.height((32f * scale).dp))

            // Raw text goes to onOldPhoneChange without filtering. The phone keyboard type only
            // selects the keyboard and does not stop other characters from being pasted.
            ChangePhoneField(
                phone = uiState.oldPhone,
                onPhoneChange = viewModel::onOldPhoneChange,
                placeholder = "请输入当前手机号",
                scale = scale,
            )

            Spacer(modifier = Modifier.height((16f * scale).dp))

            // The send callback is only reachable while canSendOldCode is true, because
            // ChangeCodeField disables the click otherwise. The click sound therefore plays only
            // for accepted taps.
            ChangeCodeField(
                code = uiState.oldCode,
                onCodeChange = viewModel::onOldCodeChange,
                placeholder = "请输入当前手机号验证码",
                countdown = uiState.oldCountdown,
                canSendCode = uiState.canSendOldCode,
                onSendCode = {
                    soundEffectPlayer.playClick()
                    viewModel.sendOldCode()
                },
                scale = scale,
            )

            Spacer(modifier = Modifier.height((28f * scale).dp))

            ChangePhoneField(
                phone = uiState.newPhone,
                onPhoneChange = viewModel::onNewPhoneChange,
                placeholder = "请输入新手机号",
                scale = scale,
            )

            Spacer(modifier = Modifier.height((16f * scale).dp))

            // Same wiring as the current-number code field, but it reads and calls the new-number
            // members, so the two countdowns and send flags are independent.
            ChangeCodeField(
                code = uiState.newCode,
                onCodeChange = viewModel::onNewCodeChange,
                placeholder = "请输入新手机号验证码",
                countdown = uiState.newCountdown,
                canSendCode = uiState.canSendNewCode,
                onSendCode = {
                    soundEffectPlayer.playClick()
                    viewModel.sendNewCode()
                },
                scale = scale,
            )

            Spacer(modifier = Modifier.height((32f * scale).dp))

            // canSubmit drives both the opacity and the clickable flag. A disabled button is drawn
            // at half alpha and ignores taps.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((44f * scale).dp)
                    .clip(RoundedCornerShape((100f * scale).dp))
                    .background(ChangeGreen.copy(alpha = if (uiState.canSubmit) 1f else 0.5f))
                    .clickable(enabled = uiState.canSubmit) {
                        soundEffectPlayer.playClick()
                        viewModel.submit()
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While isSubmitting is true, the label is swapped for a white spinner of the same
                // scaled size class. The box keeps its fixed 44 × scale height, so the layout does
                // not jump.
                if (uiState.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((20f * scale).dp),
                        color = Color.White,
                        strokeWidth = (2f * scale).dp,
                    )
                } else {
                    Text(
                        text = "确认更换",
                        color = Color.White,
                        fontSize = (14f * scale).sp,
                        fontFamily = appFontFamily,
                    )
                }
            }
        }

        // The back icon is declared after the column, so it is drawn on top of it.
        // statusBarsPadding keeps it below the status bar, while the column relies only on its
        // fixed top padding.
        Image(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = (12f * scale).dp, top = (16f * scale).dp)
                .size(width = (30f * scale).dp, height = (27f * scale).dp)
                .clickable {
                    soundEffectPlayer.playClick()
                    // Navigation is left to the caller; nothing in the view model is called on
                    // back.
                    onBack()
                },
        )

        // The tip box exists only while tipMessage is non-null; any hiding or timing of it comes
        // from uiState. Being declared last, it overlays the column near the bottom edge. maxLines
        // = 1 clips a long message rather than growing the box vertically.
        uiState.tipMessage?.let { message ->
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (60f * scale).dp)
                    .widthIn(min = (154f * scale).dp)
                    .clip(RoundedCornerShape((8f * scale).dp))
                    .background(ChangeTipBackground)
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
 * A pill-shaped row holding a phone icon, a fixed prefix and the input. It is used for both the
 * current and the new number.
 */
@Composable
private fun ChangePhoneField(
    phone: String,
    onPhoneChange: (String) -> Unit,
    placeholder: String,
    scale: Float,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((50f * scale).dp)
            .clip(RoundedCornerShape((100f * scale).dp))
            .background(Color.White)
            .padding(horizontal = (16f * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_login_phone),
            contentDescription = null,
            modifier = Modifier
                .width((14f * scale).dp)
                .height((22f * scale).dp),
        )

        Spacer(modifier = Modifier.width((16f * scale).dp))

        // The prefix is display text only. It is never part of the value passed to onPhoneChange.
        Text(
            text = "+86",
            color = ChangeTextColor,
            fontSize = (13f * scale).sp,
        )

        Spacer(modifier = Modifier.width((16f * scale).dp))

        // weight(1f) gives the input all width left after the icon, prefix and spacers. Both
        // children share TopStart, so the placeholder sits exactly where typed text starts.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The placeholder is declared before the text field, so the field is drawn over it. It
            // disappears as soon as the value is non-empty.
            if (phone.isEmpty()) {
                ChangePlaceholder(text = placeholder, scale = scale)
            }

            // singleLine keeps the field to one row inside the fixed 50 × scale height.
            BasicTextField(
                value = phone,
                onValueChange = onPhoneChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = ChangeTextColor,
                    fontSize = (13f * scale).sp,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                singleLine = true,
                cursorBrush = SolidColor(ChangeGreen),
            )
        }
    }
}

/**
 * A verification-code row with a shield icon, an input and a send button. The send button's
 * enabled state comes only from canSendCode, and countdown affects only its label.
 */
@Composable
private fun ChangeCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    placeholder: String,
    countdown: Int,
    canSendCode: Boolean,
    onSendCode: () -> Unit,
    scale: Float,
) {
    // The end padding is half the start padding, so the send button sits close to the pill's right
    // edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((50f * scale).dp)
            .clip(RoundedCornerShape((100f * scale).dp))
            .background(Color.White)
            .padding(start = (16f * scale).dp, end = (8f * scale).dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_login_shield),
            contentDescription = null,
            modifier = Modifier.size((24f * scale).dp),
        )

        Spacer(modifier = Modifier.width((16f * scale).dp))

        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // Same placeholder layering as the phone field: it is shown only while code is empty.
            if (code.isEmpty()) {
                ChangePlaceholder(text = placeholder, scale = scale)
            }

            // The number keyboard type is a hint only; any length limit or digit check is left to
            // onCodeChange.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(
                    color = ChangeTextColor,
                    fontSize = (13f * scale).sp,
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(ChangeGreen),
            )
        }

        Spacer(modifier = Modifier.width((8f * scale).dp))

        // The fixed width of 100 × scale holds both label variants, so the input's weighted width
        // does not change when the label switches.
        Box(
            modifier = Modifier
                .width((100f * scale).dp)
                .height((32f * scale).dp)
                .clip(RoundedCornerShape((100f * scale).dp))
                .background(ChangeGreen.copy(alpha = if (canSendCode) 1f else 0.5f))
                .clickable(enabled = canSendCode, onClick = onSendCode),
            contentAlignment = Alignment.Center,
        ) {
            // Example: countdown 59 shows "59s后重发". A countdown of 0 or any negative value shows
            // "获取验证码".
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
 * A shared placeholder text. It uses the same 13 × scale font size as the field text, so the hint
 * and the typed input line up.
 */
@Composable
private fun ChangePlaceholder(
    text: String,
    scale: Float,
) {
    Text(
        text = text,
        color = ChangePlaceholderColor,
        fontSize = (13f * scale).sp,
    )
}
