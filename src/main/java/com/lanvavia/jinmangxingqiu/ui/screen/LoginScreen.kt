/*
 * Runs the whole login flow from one LoginUiState collected from the view model. The composables
 * only draw that state and forward taps. One-click login shows until the carrier-number check
 * finds no number or the user picks code login, and code login then runs in two steps, phone first
 * and code second. Every login entry first passes an agreement gate. The consent dialog's confirm
 * replays the action the view model kept, and a resume observer reports each return to the page.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.numberauth.NumberAuthManager
import com.lanvavia.jinmangxingqiu.ui.component.AppLoadingOverlay
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.wechat.WeChatAuthManager
import kotlinx.coroutines.CoroutineScope
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Colours used only on this screen, given as ARGB with alpha in the top byte; for example 0xB2 in
 * LoginTipBackground gives a black that is about 70% opaque.
 */
private val LoginBackground = Color(0xFFF7F8FA)
private val LoginGreen = Color(0xFF57C051)
private val LoginTextColor = Color(0xFF333333)
private val LoginPlaceholderColor = Color(0xFFC8C9CC)
private val LoginSubtitleColor = Color(0xFF969799)
private val LoginLinkColor = Color(0xFF165DFF)
private val LoginTipBackground = Color(0xB2000000)
private val LoginTipErrorColor = Color(0xFFFFB0B0)
private val LoginScrim = Color.Black.copy(alpha = 0.4f)

/**
 * 登录页：先一键登录（本机号码可用时），其余走手机号+验证码两步登录或微信登录；
 * 微信返回 4031 时弹出绑定手机号弹窗。
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel = koinViewModel(),
    onLoginSuccess: () -> Unit,
    onOpenAgreement: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The overload with no initial value needs a StateFlow; collection pauses below STARTED and
    // resumes with the current value.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Every tap handler below plays this click sound before it calls into the view model.
    val sounds = koinInject<SoundEffectPlayer>()

    // Keyed on the flag, so onLoginSuccess fires once for each change from false to true, not on
    // every recomposition.
    LaunchedEffect(state.loggedIn) {
        if (state.loggedIn) onLoginSuccess()
    }

    // Asked once per view model: the answer stays in the state across recompositions.
    LaunchedEffect(Unit) {
        // With a Unit key, this reads the state from the first composition only; a later change to
        // oneClickChecked does not run it again.
        if (!state.oneClickChecked) {
            // The callback object is built from the view model alone and captures nothing local to
            // this composable.
            NumberAuthManager.checkAvailable(context, OneClickAvailabilityFunction(viewModel))
        }
    }

    // A return from WeChat or the auth page without an answer clears their busy state.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner ends the old registration and registers the observer on
    // the new one.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also arrives on the first resume after the screen opens, so onPageResumed runs
        // then as well, not only when the user comes back from another page.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.onPageResumed()
        }
        // If the owner is already resumed, adding the observer dispatches the catch-up events,
        // ON_RESUME included, straight away.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The value returned here is the effect's DisposableEffectResult; its dispose runs when
        // the effect leaves composition or lifecycleOwner changes.
        LoginDisposable(lifecycleOwner, observer)
    }

    // The auth page opens only when prepareOneClickLogin returns true; on false nothing else
    // happens here.
    val startOneClick = {
        if (viewModel.prepareOneClickLogin()) NumberAuthManager.openAuthPage(context)
    }
    // Each entry asks for consent first; the dialog's confirm resumes the same action.
    val resume: (AgreementAction?) -> Unit = { action ->
        when (action) {
            // Leaves the app for WeChat authorization; nothing here waits for the answer.
            AgreementAction.WECHAT_AUTH -> WeChatAuthManager.sendAuth(context)
            AgreementAction.ONE_CLICK -> startOneClick()
            AgreementAction.CODE_LOGIN -> viewModel.nextToCodeStep()
            // confirmAgreement may return null, and a null action does nothing.
            null -> Unit
        }
    }
    // This one gate serves every login entry: play the click, then run the action now or keep it
    // in the consent dialog. The lambda is rebuilt on each recomposition, so it always reads the
    // current agreed flag.
    val guarded: (AgreementAction) -> Unit = { action ->
        sounds.playClick()
        if (state.agreed) resume(action) else viewModel.showAgreementDialog(action)
    }

    // Code login when chosen, or when the one-click check found no carrier number.
    val codeLogin = state.codeLogin || (state.oneClickChecked && !state.oneClickAvailable)

    // maxWidth gives the scale, and imePadding lifts the content above the keyboard. On a
    // 360dp-wide screen the scale is 360 / 412 ≈ 0.874, so the 44dp button becomes about 38.4dp.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(LoginBackground)
            .imePadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Scale factor relative to a 412dp-wide design.
        val scale = maxWidth.value / 412f

        // Step 1 goes back to one-click only when one-click is there to go back to.
        if (codeLogin && (state.codeStep == 2 || state.oneClickAvailable)) {
            // statusBarsPadding comes before the scaled padding, so the 16dp top offset is
            // measured below the status bar; backInCodeLogin decides where back leads.
            Image(
                painter = painterResource(R.drawable.ic_back),
                contentDescription = "返回",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .statusBarsPadding()
                    .padding(start = (12f * scale).dp, top = (16f * scale).dp)
                    .size((30f * scale).dp, (27f * scale).dp)
                    .clickable {
                        sounds.playClick()
                        viewModel.backInCodeLogin()
                    },
            )
        }

        // The 96dp top padding leaves room for the back arrow, and navigationBarsPadding keeps the
        // agreement row above the system bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(start = (16f * scale).dp, top = (96f * scale).dp, end = (16f * scale).dp, bottom = (24f * scale).dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // !codeLogin is tested first, so codeStep is read only during code login, and any step
            // other than 1 shows the code step.
            when {
                // Only the one-click button goes through the gate; other ways just opens the
                // panel, so it skips the consent check.
                !codeLogin -> OneClickContent(
                    scale = scale,
                    onOneClick = { guarded(AgreementAction.ONE_CLICK) },
                    onOtherWays = {
                        sounds.playClick()
                        viewModel.showOtherLoginPanel()
                    },
                )

                // Getting a code and WeChat both pass the gate because each can start a login.
                state.codeStep == 1 -> PhoneStepContent(
                    state = state,
                    viewModel = viewModel,
                    scale = scale,
                    onNext = { guarded(AgreementAction.CODE_LOGIN) },
                    onWeChat = { guarded(AgreementAction.WECHAT_AUTH) },
                )

                else -> CodeStepContent(
                    state = state,
                    viewModel = viewModel,
                    scale = scale,
                    onResend = {
                        sounds.playClick()
                        viewModel.sendCode()
                    },
                    onLogin = {
                        sounds.playClick()
                        viewModel.login()
                    },
                    onChangePhone = {
                        sounds.playClick()
                        viewModel.restartPhoneStep()
                    },
                )
            }

            // Takes all the height left over, which pushes the agreement row to the bottom of the
            // column.
            Spacer(Modifier.weight(1f))

            // The method reference sends each checkbox change straight to the view model.
            AgreementRow(
                agreed = state.agreed,
                scale = scale,
                onAgreedChange = viewModel::onAgreedChange,
                onOpenAgreement = onOpenAgreement,
            )
        }

        // Drawn after the column so it sits on top, 300dp below the top centre at scale 1; with
        // maxLines 1 a longer tip is cut to one line, and error tips are tinted red.
        state.tipMessage?.let { message ->
            Box(
                modifier = Modifier
                    .offset(y = (300f * scale).dp)
                    .widthIn(min = (154f * scale).dp)
                    .clip(RoundedCornerShape((8f * scale).dp))
                    .background(LoginTipBackground)
                    .padding(horizontal = (12f * scale).dp, vertical = (8f * scale).dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message,
                    color = if (state.tipIsError) LoginTipErrorColor else Color.White,
                    fontSize = (13f * scale).sp,
                    lineHeight = (20f * scale).sp,
                    maxLines = 1,
                )
            }
        }

        // Drawn after the tip, so its scrim covers the tip and the whole page below it.
        if (state.otherLoginPanelVisible) {
            // WeChat closes the panel before the gate runs, so the panel is already gone if the
            // consent dialog opens.
            OtherLoginPanel(
                scale = scale,
                onCodeLogin = {
                    sounds.playClick()
                    viewModel.useCodeLogin()
                },
                onWeChat = {
                    viewModel.dismissOtherLoginPanel()
                    guarded(AgreementAction.WECHAT_AUTH)
                },
                onDismiss = viewModel::dismissOtherLoginPanel,
            )
        }

        // Either busy flag shows the overlay, which is the last child in the box and so covers
        // everything in it, the panel included.
        if (state.loggingIn || state.isOneClickLoggingIn) {
            AppLoadingOverlay(scale = scale, text = "登录中")
        }
    }

    // These dialogs sit outside BoxWithConstraints because Dialog opens its own window and works
    // out its own scale.
    if (state.agreementDialogVisible) {
        // confirmAgreement hands back the action that was kept, and resume runs it, so the user
        // does not have to tap the login entry a second time.
        AgreementConsentDialog(
            onOpenAgreement = onOpenAgreement,
            onConfirm = {
                sounds.playClick()
                resume(viewModel.confirmAgreement())
            },
            onDismiss = viewModel::dismissAgreementDialog,
        )
    }

    // Stays open while phoneBindRequired holds, with no visibility flag of its own, so closing it
    // goes through the view model.
    if (state.phoneBindRequired) {
        PhoneBindDialog(
            state = state,
            viewModel = viewModel,
            onSendCode = {
                sounds.playClick()
                viewModel.sendUnbanCode()
            },
            onConfirm = {
                sounds.playClick()
                // The phone and code wait in the view model and go along with the next WeChat code.
                if (viewModel.prepareUnban()) WeChatAuthManager.sendAuth(context)
            },
        )
    }
}

/**
 * The button is always enabled because the agreement gate sits in onOneClick, not in the button.
 */
@Composable
private fun OneClickContent(
    scale: Float,
    onOneClick: () -> Unit,
    onOtherWays: () -> Unit,
) {
    LoginTitle(title = "欢迎来到金芒星球", subtitle = "本机号码一键登录，无需验证码", scale = scale)
    Spacer(Modifier.height((48f * scale).dp))
    LoginButton(text = "本机号码一键登录", enabled = true, scale = scale, onClick = onOneClick)
    Spacer(Modifier.height((20f * scale).dp))
    Text(
        text = "其他方式登录",
        color = LoginSubtitleColor,
        fontSize = (13f * scale).sp,
        modifier = Modifier.clickable(onClick = onOtherWays),
    )
}

@Composable
private fun PhoneStepContent(
    state: LoginUiState,
    viewModel: LoginViewModel,
    scale: Float,
    onNext: () -> Unit,
    onWeChat: () -> Unit,
) {
    LoginTitle(title = "手机号登录", subtitle = "未注册的手机号验证后将自动注册", scale = scale)
    Spacer(Modifier.height((32f * scale).dp))
    // The value the view model gets holds no spaces; the 3-4-4 grouping comes from
    // PhoneVisualTransformation, which changes only what is drawn.
    LoginPhoneField(
        phone = state.phone,
        onPhoneChange = PhoneChangeFunction(viewModel),
        scale = scale,
    )
    Spacer(Modifier.height((32f * scale).dp))
    // Enabled at exactly 11 characters while no send is running, which blocks double taps; with 10
    // characters it stays at half alpha.
    LoginButton(
        text = "获取验证码",
        enabled = state.phone.length == 11 && !state.isSendingCode,
        scale = scale,
        onClick = onNext,
    )
    Spacer(Modifier.height((20f * scale).dp))
    // A second entry to WeChat on this step, which goes through the same gate as the panel entry.
    Text(
        text = "微信登录",
        color = LoginGreen,
        fontSize = (13f * scale).sp,
        modifier = Modifier.clickable(onClick = onWeChat),
    )
}

@Composable
private fun CodeStepContent(
    state: LoginUiState,
    viewModel: LoginViewModel,
    scale: Float,
    onResend: () -> Unit,
    onLogin: () -> Unit,
    onChangePhone: () -> Unit,
) {
    // Shows the stored phone without the 3-4-4 grouping the input field draws.
    LoginTitle(title = "输入验证码", subtitle = "验证码已发送至 +86 ${state.phone}", scale = scale)
    Spacer(Modifier.height((32f * scale).dp))
    // Resend needs all three checks: the view model allows it, the countdown is 0 and no send is
    // running. A countdown of 37 greys the button and labels it 37s后重发.
    LoginCodeField(
        code = state.code,
        onCodeChange = CodeChangeFunction(viewModel),
        countdown = state.countdown,
        canSendCode = state.canSendCode && state.countdown == 0 && !state.isSendingCode,
        onSendCode = onResend,
        scale = scale,
    )
    Spacer(Modifier.height((32f * scale).dp))
    // Whether login is enabled is decided by the view model's canLogin alone.
    LoginButton(text = "登录", enabled = state.canLogin, scale = scale, onClick = onLogin)
    Spacer(Modifier.height((20f * scale).dp))
    Text(
        text = "更换手机号",
        color = LoginSubtitleColor,
        fontSize = (13f * scale).sp,
        modifier = Modifier.clickable(onClick = onChangePhone),
    )
}

/**
 * All three steps share this heading, so the content below starts at the same height on each step.
 */
@Composable
private fun LoginTitle(title: String, subtitle: String, scale: Float) {
    Text(
        text = title,
        color = Color.Black,
        fontSize = (28f * scale).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = appFontFamily,
        lineHeight = (40f * scale).sp,
    )
    Spacer(Modifier.height((10f * scale).dp))
    Text(
        text = subtitle,
        color = LoginSubtitleColor,
        fontSize = (13f * scale).sp,
        lineHeight = (18f * scale).sp,
    )
}

/**
 * A disabled button is still drawn at half alpha and ignores taps.
 */
@Composable
private fun LoginButton(
    text: String,
    enabled: Boolean,
    scale: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A corner radius of 100 is more than half of the 44 height, so the shape clamps to a full
    // pill; clip before background keeps the fill inside it.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height((44f * scale).dp)
            .clip(RoundedCornerShape((100f * scale).dp))
            .background(LoginGreen.copy(alpha = if (enabled) 1f else 0.5f))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = (14f * scale).sp, fontFamily = appFontFamily)
    }
}

/** 手机号输入框（3-4-4 分组显示），布局同绑定手机号页。 */
@Composable
private fun LoginPhoneField(
    phone: String,
    onPhoneChange: (String) -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The padding follows background, so it falls inside the white pill and insets the icon and
    // the input.
    Row(
        modifier = modifier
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
        Text(text = "+86", color = LoginTextColor, fontSize = (13f * scale).sp)
        Spacer(Modifier.width((16f * scale).dp))
        // weight(1f) gives the input all the width the icon, +86 and spacers leave free.
        LoginInput(
            value = phone,
            onValueChange = onPhoneChange,
            placeholder = "请输入手机号",
            keyboardType = KeyboardType.Phone,
            visualTransformation = PhoneVisualTransformation(),
            scale = scale,
            modifier = Modifier.weight(1f),
        )
    }
}

/** 验证码输入框带发送/倒计时按钮，布局同绑定手机号页。 */
@Composable
private fun LoginCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    canSendCode: Boolean,
    onSendCode: () -> Unit,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // The end padding is smaller than the start padding so the send button sits close to the
    // pill's right edge.
    Row(
        modifier = modifier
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
        LoginInput(
            value = code,
            onValueChange = onCodeChange,
            placeholder = "请输入验证码",
            keyboardType = KeyboardType.Number,
            visualTransformation = VisualTransformation.None,
            scale = scale,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width((8f * scale).dp))
        // The button has a fixed width, so the label changing between 获取验证码 and the countdown
        // never shifts the input.
        Box(
            modifier = Modifier
                .width((100f * scale).dp)
                .height((32f * scale).dp)
                .clip(RoundedCornerShape((100f * scale).dp))
                .background(LoginGreen.copy(alpha = if (canSendCode) 1f else 0.5f))
                .clickable(enabled = canSendCode, onClick = onSendCode),
            contentAlignment = Alignment.Center,
        ) {
            // The label depends only on the countdown; a value of 5 shows 5s后重发 whether or not
            // sending is allowed.
            Text(
                text = if (countdown > 0) "${countdown}s后重发" else "获取验证码",
                color = Color.White,
                fontSize = (12f * scale).sp,
                fontFamily = appFontFamily,
            )
        }
    }
}

@Composable
private fun LoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation,
    scale: Float,
    modifier: Modifier = Modifier,
) {
    // Both children share the Box, and the text field, drawn last, lies over the placeholder.
    Box(modifier = modifier) {
        // Under the field and without a click handler, so taps reach the field.
        if (value.isEmpty()) {
            // Drawn only while the value is empty, so the first typed character hides it in the
            // same recomposition.
            Text(text = placeholder, color = LoginPlaceholderColor, fontSize = (13f * scale).sp)
        }
        // singleLine stops Enter from adding a line; the keyboard type only picks which keyboard
        // opens and does not filter what is typed.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = LoginTextColor, fontSize = (13f * scale).sp),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            visualTransformation = visualTransformation,
            singleLine = true,
            cursorBrush = SolidColor(LoginGreen),
        )
    }
}

@Composable
private fun AgreementRow(
    agreed: Boolean,
    scale: Float,
    onAgreedChange: (Boolean) -> Unit,
    onOpenAgreement: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The circle and the leading text both send the opposite of the value as drawn, so each
        // tap flips it.
        Box(
            modifier = Modifier
                .size((16f * scale).dp)
                .clip(CircleShape)
                .background(if (agreed) LoginGreen else Color.White)
                .border((1f * scale).dp, if (agreed) LoginGreen else LoginPlaceholderColor, CircleShape)
                .clickable { onAgreedChange(!agreed) },
            contentAlignment = Alignment.Center,
        ) {
            // The check mark is drawn only when agreed; otherwise the circle is white with a grey
            // ring.
            if (agreed) Text(text = "✓", color = Color.White, fontSize = (10f * scale).sp)
        }
        Spacer(Modifier.width((6f * scale).dp))
        Text(
            text = "我已阅读并同意",
            color = LoginSubtitleColor,
            fontSize = (12f * scale).sp,
            modifier = Modifier.clickable { onAgreedChange(!agreed) },
        )
        // The links join this same Row, so the whole sentence stays on one line.
        AgreementLinks(scale = scale, onOpenAgreement = onOpenAgreement)
    }
}

/**
 * Emits three Texts straight into the caller's layout with no container of its own, so outside a
 * Row they would stack; the consent dialog wraps it in a Row for that reason.
 */
@Composable
private fun AgreementLinks(scale: Float, onOpenAgreement: (String) -> Unit) {
    // The same type constant picks both the title and the value passed to onOpenAgreement, so a
    // label always opens its own agreement.
    Text(
        text = "《${agreementTitle(AGREEMENT_TYPE_USER)}》",
        color = LoginLinkColor,
        fontSize = (12f * scale).sp,
        modifier = Modifier.clickable { onOpenAgreement(AGREEMENT_TYPE_USER) },
    )
    Text(text = "和", color = LoginSubtitleColor, fontSize = (12f * scale).sp)
    Text(
        text = "《${agreementTitle(AGREEMENT_TYPE_PRIVACY)}》",
        color = LoginLinkColor,
        fontSize = (12f * scale).sp,
        modifier = Modifier.clickable { onOpenAgreement(AGREEMENT_TYPE_PRIVACY) },
    )
}

/** Sets the other-ways panel's entrance flag; [OtherLoginPanelShowCoroutine] calls it. */
internal fun setOtherLoginPanelShown(shown: MutableState<Boolean>, value: Boolean) {
    // A plain state write: any composable that reads shown.value recomposes after it.
    shown.value = value
}

/** 底部"其他登录方式"面板：进入组合后由 [OtherLoginPanelShowCoroutine] 置位，滑入显示。 */
@Composable
private fun OtherLoginPanel(
    scale: Float,
    onCodeLogin: () -> Unit,
    onWeChat: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts false so AnimatedVisibility first composes hidden; the later change to true then
    // plays the enter slide, which would not play if it began true.
    val shown = remember { mutableStateOf(false) }
    // With a Unit key the effect runs once each time the panel enters composition, and each
    // opening gets a fresh shown state.
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(Unit, block = OtherLoginPanelShowCoroutine(shown, null) as suspend CoroutineScope.() -> Unit)

    // A full-screen scrim: a tap anywhere outside the sheet dismisses, and indication = null
    // leaves no ripple across the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoginScrim)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // slideInVertically { it } starts the sheet one full height below its place, so it rises
        // from the bottom edge; it has no exit slide because the panel leaves composition as soon
        // as its flag drops.
        AnimatedVisibility(visible = shown.value, enter = slideInVertically { it }) {
            // The empty clickable takes taps on the sheet, so they never reach the scrim's
            // dismiss.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(topStart = (16f * scale).dp, topEnd = (16f * scale).dp))
                    .background(Color.White)
                    // Swallows taps so only the scrim dismisses.
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {},
                    )
                    .navigationBarsPadding()
                    .padding((16f * scale).dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                PanelEntry(text = "手机号验证码登录", scale = scale, onClick = onCodeLogin)
                PanelEntry(text = "微信登录", scale = scale, onClick = onWeChat)
                // Cancel calls the same dismiss as a tap on the scrim.
                PanelEntry(text = "取消", scale = scale, onClick = onDismiss)
            }
        }
    }
}

@Composable
private fun PanelEntry(text: String, scale: Float, onClick: () -> Unit) {
    // The whole 52dp row takes the tap, not just the text.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((52f * scale).dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = LoginTextColor, fontSize = (15f * scale).sp)
    }
}

/** 未勾选协议时的确认弹窗：同意后继续刚才的登录方式。 */
@Composable
private fun AgreementConsentDialog(
    onOpenAgreement: (String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // 不同意, the back key and a tap outside the card all call the same onDismiss.
    LoginDialogCard(onDismiss = onDismiss) { scale ->
        Text(text = "用户协议及隐私保护", color = LoginTextColor, fontSize = (16f * scale).sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height((12f * scale).dp))
        Text(
            text = "登录前请阅读并同意以下协议",
            color = LoginSubtitleColor,
            fontSize = (13f * scale).sp,
            textAlign = TextAlign.Center,
        )
        // The Row keeps both links and 和 on one line.
        Row { AgreementLinks(scale = scale, onOpenAgreement = onOpenAgreement) }
        Spacer(Modifier.height((20f * scale).dp))
        DialogButtons(dismissText = "不同意", confirmText = "同意并继续", confirmEnabled = true, scale = scale, onConfirm = onConfirm, onDismiss = onDismiss)
    }
}

/** 微信登录返回 4031 时：绑定手机号（发送验证码）后再次微信授权登录。 */
@Composable
private fun PhoneBindDialog(
    state: LoginUiState,
    viewModel: LoginViewModel,
    onSendCode: () -> Unit,
    onConfirm: () -> Unit,
) {
    // One object serves the dialog's outside tap and the 取消 button, so both close the dialog the
    // same way.
    val dismiss = DismissUnbanFunction(viewModel)
    LoginDialogCard(onDismiss = dismiss) { scale ->
        Text(text = "绑定手机号", color = LoginTextColor, fontSize = (16f * scale).sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height((8f * scale).dp))
        Text(
            text = "该微信需绑定手机号后才能登录",
            color = LoginSubtitleColor,
            fontSize = (13f * scale).sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height((16f * scale).dp))
        // Bound to the separate unban phone field, so the phone typed on the login step stays as
        // it was.
        LoginPhoneField(
            phone = state.unbanPhone,
            onPhoneChange = UnbanPhoneChangeFunction(viewModel),
            scale = scale,
            modifier = Modifier.border((1f * scale).dp, LoginBackground, RoundedCornerShape((100f * scale).dp)),
        )
        Spacer(Modifier.height((12f * scale).dp))
        // Uses canSendUnbanCode as it stands, without the countdown and in-flight checks the login
        // step adds.
        LoginCodeField(
            code = state.unbanCode,
            onCodeChange = UnbanCodeChangeFunction(viewModel),
            countdown = state.unbanCountdown,
            canSendCode = state.canSendUnbanCode,
            onSendCode = onSendCode,
            scale = scale,
            modifier = Modifier.border((1f * scale).dp, LoginBackground, RoundedCornerShape((100f * scale).dp)),
        )
        Spacer(Modifier.height((20f * scale).dp))
        // Once prepared, the label reads 微信授权中 and confirm stays disabled, so each preparation
        // starts only one WeChat request.
        DialogButtons(
            dismissText = "取消",
            confirmText = if (state.unbanPrepared) "微信授权中" else "绑定并登录",
            confirmEnabled = state.canUnban && !state.unbanPrepared,
            scale = scale,
            onConfirm = onConfirm,
            onDismiss = dismiss,
        )
    }
}

/** 白底圆角卡片+硬投影的弹窗，同退出登录确认弹窗。 */
@Composable
private fun LoginDialogCard(
    onDismiss: () -> Unit,
    content: @Composable (scale: Float) -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        BoxWithConstraints {
            // Scaled against a 320dp design and capped at 1, so the card never grows larger; 280dp
            // of width gives 0.875 and a card 262.5dp wide.
            val scale = (maxWidth.value / 320f).coerceAtMost(1f)
            val shape = RoundedCornerShape((16f * scale).dp)
            Box(modifier = Modifier.width((300f * scale).dp)) {
                // Hard shadow: a black copy of the card shape shifted down 2dp and drawn first, so
                // only its lower edge shows below the card.
                Box(
                    modifier = Modifier
                        .offset(y = (2f * scale).dp)
                        .matchParentSize()
                        .background(Color.Black, shape)
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, shape)
                        .border((1f * scale).dp, Color.Black, shape)
                        .padding((20f * scale).dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The content gets the dialog's own scale, not the screen's.
                    content(scale)
                }
            }
        }
    }
}

@Composable
private fun DialogButtons(
    dismissText: String,
    confirmText: String,
    confirmEnabled: Boolean,
    scale: Float,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Two equal halves with a 12dp gap; only confirm can be disabled, and dismiss always responds.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy((12f * scale).dp),
    ) {
        val shape = RoundedCornerShape((24f * scale).dp)
        Box(
            modifier = Modifier
                .weight(1f)
                .height((40f * scale).dp)
                .clip(shape)
                .border((1f * scale).dp, Color.Black, shape)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = dismissText, color = LoginTextColor, fontSize = (14f * scale).sp, fontFamily = appFontFamily)
        }
        // Clip comes before the shaped background, so the fill stays inside the pill even at half
        // alpha.
        Box(
            modifier = Modifier
                .weight(1f)
                .height((40f * scale).dp)
                .clip(shape)
                .background(Color(0xFF2E2E2E).copy(alpha = if (confirmEnabled) 1f else 0.5f), shape)
                .clickable(enabled = confirmEnabled, onClick = onConfirm),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = confirmText, color = Color.White, fontSize = (14f * scale).sp, fontFamily = appFontFamily)
        }
    }
}
