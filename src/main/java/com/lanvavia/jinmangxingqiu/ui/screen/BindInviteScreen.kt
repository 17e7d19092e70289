/*
 * Renders the invite-code binding screen in Compose: a back icon, a title and warning text, a
 * rounded code input, a green confirm button, and an optional floating tip. All of it reads one UI
 * state object from BindInviteViewModel, collected from its uiState flow. Edits go back through
 * onCodeChange, and taps on the button call submit. The screen never changes the code itself; it
 * only redraws from the next state. Sizes come from a 412-unit design width, so every dp and sp
 * value is multiplied by the same scale factor. Click sounds play before the back or submit action
 * runs.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.currentKoinScope

import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily

private val BindInviteBackground = Color(0xFFF7F8FA)
private val BindInviteGreen = Color(0xFF57C051)
private val BindInviteTextColor = Color(0xFF333333)
private val BindInvitePlaceholderColor = Color(0xFFC8C9CC)
private val BindInviteSubtitleColor = Color(0xFF969799)
/**
 * Translucent black (alpha byte 0xB2, about 70% opacity), so the screen stays faintly visible
 * behind the tip.
 */
private val BindInviteTipBackground = Color(0xB2000000)

/**
 * Stateless apart from the collected view-model state; navigation is left to the caller through
 * onBack and onSuccess.
 */
@Composable
fun BindInviteScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    viewModel: BindInviteViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so state emitted in the background
    // is picked up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val scope = currentKoinScope()
    // Keyed on the Koin scope, so the player is looked up once per scope rather than on every
    // recomposition.
    val soundEffectPlayer = remember(scope) { scope.get<SoundEffectPlayer>() }

    // This effect runs again only when bindSuccess changes. onSuccess therefore fires once each time
    // it turns true, including on first composition if it is already true.
    LaunchedEffect(state.bindSuccess) {
        if (state.bindSuccess) onSuccess()
    }

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(BindInviteBackground)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Ratio of the real width to the 412-unit design width. On a 360dp-wide screen it is about
        // 0.874, so a 16-unit padding becomes about 14dp. Font sizes use the same factor, so text
        // also shrinks or grows with screen width, not only with the user's font setting.
        val scale = maxWidth.value / 412f

        Image(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = (12f * scale).dp, top = (16f * scale).dp)
                .size(
                    width = (30f * scale).dp,
                    height = (27f * scale).dp,
                )
                .clickable {
                    // The sound is started first, so it is still triggered if onBack leaves this
                    // screen at once.
                    soundEffectPlayer.playClick()
                    onBack()
                }
        )

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = (16f * scale).dp,
                    top = (96f * scale).dp,
                    end = (16f * scale).dp,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "填写邀请码",
                color = Color.Black,
                fontSize = (28f * scale).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily,
                lineHeight = (40f * scale).sp,
            )

            Spacer(modifier = Modifier.height((10f * scale).dp))

            Text(
                text = "绑定后不可更改，请核对后再提交",
                color = BindInviteSubtitleColor,
                fontSize = (13f * scale).sp,
                lineHeight = (18f * scale).sp,
            )

            Spacer(modifier = Modifier.height((32f * scale).dp))

            BindInviteCodeField(
                code = state.inviteCode,
                onCodeChange = viewModel::onCodeChange,
                scale = scale
            )

            Spacer(modifier = Modifier.height((32f * scale).dp))

            // canSubmit drives both the 0.5 alpha and clickable(enabled), so a faded button also
            // ignores taps. The two must stay tied to the same flag.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((44f * scale).dp)
                    .clip(RoundedCornerShape((100f * scale).dp))
                    .background(BindInviteGreen.copy(alpha = if (state.canSubmit) 1f else 0.5f))
                    .clickable(enabled = state.canSubmit) {
                        soundEffectPlayer.playClick()
                        viewModel.submit()
                    },
                contentAlignment = Alignment.Center
            ) {
                // The spinner swaps out only the label. Whether taps are accepted still depends on
                // canSubmit alone, not on isSubmitting.
                if (state.isSubmitting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((20f * scale).dp),
                        color = Color.White,
                        strokeWidth = (2f * scale).dp
                    )
                } else {
                    Text(
                        text = "确认绑定",
                        color = Color.White,
                        fontSize = (14f * scale).sp,
                        fontFamily = appFontFamily
                    )
                }
            }
        }

        // 提示框
        state.tipMessage?.let {
            // No align modifier is set, so the tip takes the parent's TopCenter alignment. It sits
            // horizontally centred, 360 scaled units below the top. It is only present while
            // tipMessage is non-null.
            Box(
                modifier = Modifier
                    .offset(y = (360f * scale).dp)
                    .widthIn(min = (154f * scale).dp)
                    .clip(RoundedCornerShape((8f * scale).dp))
                    .background(BindInviteTipBackground)
                    .padding(horizontal = (12f * scale).dp, vertical = (8f * scale).dp),
                contentAlignment = Alignment.Center
            ) {
                // With maxLines = 1, a message too long for the tip is cut off at one line instead
                // of wrapping.
                Text(
                    text = it,
                    color = Color.White,
                    fontSize = (13f * scale).sp,
                    lineHeight = (20f * scale).sp,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Stateless input: the caller owns code. Text typed here shows up only after onCodeChange leads to
 * a new code value being passed back in.
 */
@Composable
private fun BindInviteCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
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
            painter = painterResource(id = R.drawable.ic_login_shield),
            contentDescription = null,
            modifier = Modifier.size((24f * scale).dp)
        )

        Spacer(modifier = Modifier.width((16f * scale).dp))

        // weight(1f) gives the text area the width left after the 24-unit icon and the 16-unit
        // spacer.
        Box(
            modifier = Modifier.weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The placeholder is drawn in the same Box, beneath the text field and with the same
            // TopStart alignment. It is removed as soon as code is non-empty, so the two never
            // overlap with visible text.
            if (code.isEmpty()) {
                Text(
                    text = "请输入 8 位邀请码",
                    color = BindInvitePlaceholderColor,
                    fontSize = (13f * scale).sp,
                )
            }
            // The capitalization and ASCII settings are hints to the soft keyboard only. Pasted or
            // hardware-typed text still reaches onCodeChange unchanged. singleLine keeps the field
            // from growing past the fixed 50-unit row height.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(
                    color = BindInviteTextColor,
                    fontSize = (13f * scale).sp
                ),
                cursorBrush = SolidColor(BindInviteGreen),
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    keyboardType = KeyboardType.Ascii,
                ),
            )
        }
    }
}
