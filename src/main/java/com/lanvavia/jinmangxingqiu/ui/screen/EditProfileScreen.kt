/*
 * Renders an edit-profile form with an avatar, a nickname, a save button, and phone and WeChat
 * account rows, all reading one state object collected from EditProfileViewModel.uiState. User
 * actions flow back as view model calls (loadAccount, onAvatarPicked, onNicknameChange, save,
 * onBindWechatClick, unbindWechat), while phone binding and changing go to navigation callbacks.
 * onSave runs once the state reports saveSuccess. Most sizes are scaled by a width ratio computed
 * against 412dp. Account rows hold back their action until a short scale-up animation has played.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appDividerColor
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

private val EditProfileGreen = Color(0xFF57C051)
private val EditProfileBackground = Color(0xFFF7F8FA)
private val EditProfileTextColor = Color(0xFF333333)
private val EditProfileSubtitleColor = Color(0xFF969799)
private val EditProfilePlaceholderColor = Color(0xFFC8C9CC)
/**
 * Semi-transparent black in ARGB, so the tip toast stays readable over any content underneath.
 */
private val EditProfileTipBackground = Color(0xB2000000)
/**
 * Both sizes are in dp at a 412dp-wide layout and are multiplied by the width ratio. For example,
 * a 360dp screen gives an avatar of 96 * 360 / 412 ≈ 83.9dp.
 */
private const val AVATAR_SIZE_DP = 96f
private const val ACCOUNT_ROW_HEIGHT_DP = 56f
/**
 * The action pill grows to 1.2x for 70ms, then waits 30ms more before the action runs. So a tap
 * acts about 100ms after it lands.
 */
private const val CLICK_FEEDBACK_SCALE = 1.2f
private const val CLICK_FEEDBACK_GROW_MS = 70L
private const val CLICK_FEEDBACK_TAIL_MS = 30L
/**
 * Value text shown in both account rows until accountLoaded becomes true.
 */
private const val ACCOUNT_UNKNOWN_TEXT = "—"
private const val CHANGE_ACTION_TEXT = "更换"
private const val BIND_ACTION_TEXT = "去绑定"
private const val UNBIND_ACTION_TEXT = "解绑"
private const val WECHAT_BOUND_TEXT = "已绑定"

/**
 * 编辑资料页：负责头像、昵称、保存按钮以及账号绑定区的交互分发。
 */
@Composable
fun EditProfileScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onSave: () -> Unit,
    onOpenBindPhone: () -> Unit,
    onOpenChangePhone: () -> Unit,
    viewModel: EditProfileViewModel = koinViewModel()
) {
    // The flow is collected only while the lifecycle is at least STARTED, so updates arriving in
    // the background are picked up on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val player = koinInject<SoundEffectPlayer>()
    val context = LocalContext.current

    // 解绑微信前弹出确认框。
    var unbindDialogVisible by remember { mutableStateOf(false) }

    // The picker callback receives null when the user backs out without choosing. Only a real uri
    // is forwarded, together with the context.
    val avatarPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            viewModel.onAvatarPicked(context, uri)
        }
    }

    // Keyed on Unit, so account data is requested once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.loadAccount()
    }
    // Keyed on saveSuccess, so this reruns only when the flag changes and navigates only on the
    // true value. Recompositions while it stays true do not call onSave again.
    LaunchedEffect(state.saveSuccess) {
        if (state.saveSuccess) {
            onSave()
        }
    }

    // BoxWithConstraints exposes maxWidth, which every scaled size below depends on. imePadding
    // shrinks the area while the keyboard is up, so the scrolling column can bring the nickname
    // field into view.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(EditProfileBackground)
            .imePadding(),
        contentAlignment = Alignment.TopCenter
    ) {
        // Width ratio against a 412dp design. For example, a 360dp-wide screen gives ui ≈ 0.874,
        // so the 16f side padding becomes about 14dp.
        val ui = maxWidth.value / 412f
        // The large top padding leaves room for the back button, which is drawn over this column
        // rather than inside it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(
                    start = (16f * ui).dp,
                    end = (16f * ui).dp,
                    top = (96f * ui).dp,
                    bottom = (32f * ui).dp
                ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "编辑资料",
                color = Color.Black,
                fontSize = (28f * ui).sp,
                lineHeight = (40f * ui).sp,
                fontWeight = FontWeight.Bold,
                fontFamily = appFontFamily
            )

            Spacer(modifier = Modifier.height((32f * ui).dp))

            // Disabled while isSaving, so the avatar cannot be swapped during a save. A tap plays
            // the click sound before opening an images-only picker.
            AvatarPicker(
                pickedAvatarUri = state.pickedAvatarUri,
                currentAvatar = state.currentAvatar,
                enabled = !state.isSaving,
                ui = ui,
                onPick = {
                    player.playClick()
                    avatarPickerLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                    )
                }
            )

            Spacer(modifier = Modifier.height((32f * ui).dp))

            // Edits go straight to the view model, which owns the nickname text. The field is
            // disabled during a save.
            NicknameField(
                nickname = state.nickname,
                enabled = !state.isSaving,
                ui = ui,
                onNicknameChange = viewModel::onNicknameChange
            )

            Spacer(modifier = Modifier.height((32f * ui).dp))

            // canSave drives both the look and the behaviour: at 0.5 alpha the button also ignores
            // taps, and at full alpha a tap plays the click and calls save.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((44f * ui).dp)
                    .clip(RoundedCornerShape((100f * ui).dp))
                    .background(EditProfileGreen.copy(alpha = if (state.canSave) 1f else 0.5f))
                    .clickable(enabled = state.canSave) {
                        player.playClick()
                        viewModel.save()
                    },
                contentAlignment = Alignment.Center
            ) {
                // While saving, a spinner replaces the label inside the same 44-unit-high pill, so
                // the button keeps its size.
                if (state.isSaving) {
                    CircularProgressIndicator(
                        modifier = Modifier.size((20f * ui).dp),
                        color = Color.White,
                        strokeWidth = (2f * ui).dp
                    )
                } else {
                    Text(
                        text = "保存",
                        color = Color.White,
                        fontSize = (14f * ui).sp,
                        fontFamily = appFontFamily
                    )
                }
            }

            Spacer(modifier = Modifier.height((40f * ui).dp))

            // Phone callbacks are passed through unchanged. WeChat binding goes to the view model
            // with the context, while unbinding only opens the confirmation dialog.
            AccountSection(
                maskedPhone = state.maskedPhone,
                wechatBound = state.wechatBound,
                accountLoaded = state.accountLoaded,
                ui = ui,
                onBindPhone = onOpenBindPhone,
                onChangePhone = onOpenChangePhone,
                onBindWechat = { viewModel.onBindWechatClick(context) },
                onUnbindWechat = { unbindDialogVisible = true }
            )
        }

        // Declared after the column in the same Box, so the back arrow draws on top of scrolled
        // content. statusBarsPadding keeps it below the status bar.
        Image(
            painter = painterResource(id = R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopStart)
                .statusBarsPadding()
                .padding(start = (12f * ui).dp, top = (16f * ui).dp)
                .size(width = (30f * ui).dp, height = (27f * ui).dp)
                .clickable {
                    player.playClick()
                    onBack()
                }
        )

        // The toast exists only while tipMessage is non-null. Removing it depends on the view
        // model clearing that field. maxLines = 1 keeps longer text from wrapping.
        state.tipMessage?.let { tip ->
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (60f * ui).dp)
                    .widthIn(min = (154f * ui).dp)
                    .clip(RoundedCornerShape((8f * ui).dp))
                    .background(EditProfileTipBackground)
                    .padding(horizontal = (12f * ui).dp, vertical = (8f * ui).dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = tip,
                    color = Color.White,
                    fontSize = (13f * ui).sp,
                    lineHeight = (20f * ui).sp,
                    maxLines = 1
                )
            }
        }
    }

    // The dialog sits outside the layout box. Confirm hides it before calling unbindWechat, and
    // dismiss only hides it.
    if (unbindDialogVisible) {
        UnbindWechatDialog(
            onConfirm = {
                unbindDialogVisible = false
                viewModel.unbindWechat()
            },
            onDismiss = {
                unbindDialogVisible = false
            }
        )
    }
}

/**
 * Image priority is a freshly picked uri first, then a non-blank current avatar url, then the
 * bundled default. A failed load of the current avatar also falls back to the default through the
 * error painter.
 */
@Composable
private fun AvatarPicker(
    pickedAvatarUri: Uri?,
    currentAvatar: String,
    enabled: Boolean,
    ui: Float,
    onPick: () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size((AVATAR_SIZE_DP * ui).dp)
                .clip(CircleShape)
                .border((1f * ui).dp, Color.Black, CircleShape)
                .clickable(enabled = enabled) { onPick() }
        ) {
            when {
                pickedAvatarUri != null -> AsyncImage(
                    model = pickedAvatarUri,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
                currentAvatar.isNotBlank() -> AsyncImage(
                    model = currentAvatar,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                    error = painterResource(id = R.drawable.default_avatar)
                )
                else -> Image(
                    painter = painterResource(id = R.drawable.default_avatar),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
        Spacer(modifier = Modifier.height((10f * ui).dp))
        Text(
            text = "点击更换头像",
            color = EditProfileSubtitleColor,
            fontSize = (13f * ui).sp,
            lineHeight = (18f * ui).sp
        )
    }
}

/**
 * The placeholder is drawn in the same Box as the text field and only while the nickname is empty.
 * The counter shows nickname.length against NICKNAME_MAX_LENGTH, counting UTF-16 chars: "小明" shows
 * 2. Any limit on input is left to onNicknameChange, since raw text is passed straight through
 * here.
 */
@Composable
private fun NicknameField(
    nickname: String,
    onNicknameChange: (String) -> Unit,
    enabled: Boolean,
    ui: Float
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((50f * ui).dp)
            .clip(RoundedCornerShape((100f * ui).dp))
            .background(Color.White)
            .padding(horizontal = (16f * ui).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.weight(1f)) {
            if (nickname.isEmpty()) {
                Text(
                    text = "请输入昵称",
                    color = EditProfilePlaceholderColor,
                    fontSize = (14f * ui).sp
                )
            }
            BasicTextField(
                value = nickname,
                onValueChange = onNicknameChange,
                modifier = Modifier.fillMaxWidth(),
                enabled = enabled,
                singleLine = true,
                textStyle = TextStyle(
                    color = EditProfileTextColor,
                    fontSize = (14f * ui).sp
                ),
                cursorBrush = SolidColor(EditProfileGreen)
            )
        }
        Spacer(modifier = Modifier.width((8f * ui).dp))
        Text(
            text = "${nickname.length}/$NICKNAME_MAX_LENGTH",
            color = EditProfileSubtitleColor,
            fontSize = (12f * ui).sp
        )
    }
}

/**
 * Chooses each row's value text, action label and callback from the account state. A null
 * actionText disables that row's click entirely.
 */
@Composable
private fun AccountSection(
    maskedPhone: String?,
    wechatBound: Boolean,
    accountLoaded: Boolean,
    ui: Float,
    onBindPhone: () -> Unit,
    onChangePhone: () -> Unit,
    onBindWechat: () -> Unit,
    onUnbindWechat: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "账号设置",
            color = EditProfileSubtitleColor,
            fontSize = (13f * ui).sp,
            lineHeight = (18f * ui).sp,
            modifier = Modifier.padding(start = (4f * ui).dp, bottom = (8f * ui).dp)
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape((12f * ui).dp))
                .background(Color.White)
        ) {
            // A phone counts as present whenever maskedPhone is non-null, even if the string is
            // empty.
            val hasPhone = maskedPhone != null
            AccountRow(
                ui = ui,
                label = "手机号",
                valueText = when {
                    // Before loading, both rows show the dash and get no action, so neither can be
                    // tapped on stale data.
                    !accountLoaded -> ACCOUNT_UNKNOWN_TEXT
                    hasPhone -> maskedPhone.orEmpty()
                    else -> ""
                },
                actionText = when {
                    !accountLoaded -> null
                    hasPhone -> CHANGE_ACTION_TEXT
                    else -> BIND_ACTION_TEXT
                },
                onClick = if (hasPhone) onChangePhone else onBindPhone
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = (16f * ui).dp)
                    .height((1f * ui).dp)
                    .background(appDividerColor)
            )
            // The WeChat row mirrors the phone row: it shows a bound label or nothing, and offers
            // bind or unbind.
            AccountRow(
                ui = ui,
                label = "微信",
                valueText = when {
                    !accountLoaded -> ACCOUNT_UNKNOWN_TEXT
                    wechatBound -> WECHAT_BOUND_TEXT
                    else -> ""
                },
                actionText = when {
                    !accountLoaded -> null
                    // Unbinding WeChat is offered only when a phone is also bound. A bound WeChat
                    // with no phone gets no action, so the row is not clickable.
                    wechatBound -> if (hasPhone) UNBIND_ACTION_TEXT else null
                    else -> BIND_ACTION_TEXT
                },
                onClick = if (wechatBound) onUnbindWechat else onBindWechat
            )
        }
    }
}

/**
 * The whole row is the click target, but only the trailing pill shows feedback. A tap plays the
 * click and turns on the feedback flag. It then starts a job that clears the flag after the grow
 * delay and calls onClick after the tail delay.
 */
@Composable
private fun AccountRow(
    label: String,
    valueText: String,
    actionText: String?,
    ui: Float,
    onClick: () -> Unit
) {
    val player = koinInject<SoundEffectPlayer>()
    val interactionSource = remember { MutableInteractionSource() }
    // Shares the interactionSource given to clickable, so the pill enlarges while a finger is held
    // down, even before release.
    val pressed = interactionSource.collectIsPressedAsState().value
    val clickFeedbackActive = remember { mutableStateOf(false) }
    // This scope is cancelled when the row leaves composition, so a pending onClick never runs
    // after the row is gone.
    val feedbackScope = rememberCoroutineScope()
    // The tap whose action is still waiting; a second tap meanwhile does not run it again.
    val clickJob = remember { mutableStateOf<Job?>(null) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height((ACCOUNT_ROW_HEIGHT_DP * ui).dp)
            .clickable(
                enabled = actionText != null,
                interactionSource = interactionSource,
                indication = LocalIndication.current
            ) {
                // Once the earlier job has finished, isActive is false and a new tap starts a
                // fresh feedback-then-action cycle.
                if (clickJob.value?.isActive == true) return@clickable
                player.playClick()
                clickFeedbackActive.value = true
                // 按钮先放大，恢复后再执行点击动作
                clickJob.value = feedbackScope.launch {
                    delay(CLICK_FEEDBACK_GROW_MS)
                    clickFeedbackActive.value = false
                    delay(CLICK_FEEDBACK_TAIL_MS)
                    onClick()
                }
            }
            .padding(horizontal = (16f * ui).dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = EditProfileTextColor,
            fontSize = (14f * ui).sp,
            lineHeight = (20f * ui).sp
        )
        Spacer(modifier = Modifier.weight(1f))
        // The value shows beside the action too, so a bound phone's masked number stays visible.
        Text(
            text = valueText,
            color = EditProfileSubtitleColor,
            fontSize = (14f * ui).sp,
            lineHeight = (20f * ui).sp
        )
        // No pill is drawn without an action; the value text then sits alone at the row's end.
        if (actionText != null) {
            Box(
                modifier = Modifier
                    .padding(start = (8f * ui).dp)
                    .scale(if (pressed || clickFeedbackActive.value) CLICK_FEEDBACK_SCALE else 1f)
                    .clip(RoundedCornerShape((100f * ui).dp))
                    .border((1f * ui).dp, EditProfileGreen, RoundedCornerShape((100f * ui).dp))
                    .padding(horizontal = (14f * ui).dp, vertical = (5f * ui).dp)
            ) {
                Text(
                    text = actionText,
                    color = EditProfileGreen,
                    fontSize = (12f * ui).sp,
                    lineHeight = (16f * ui).sp
                )
            }
        }
    }
}
