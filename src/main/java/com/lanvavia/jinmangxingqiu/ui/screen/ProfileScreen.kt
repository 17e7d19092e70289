/*
 * Renders the profile tab. It shows a header with avatar, nickname, UID and an edit button, then a
 * wallet card with four figures and a withdraw button, then a menu list built from
 * profileMenuEntries. ProfileScreen reads the session from SessionStore and the wallet figures
 * from WalletViewModel, and passes plain strings and callbacks down to the private composables;
 * the repository is called only from ProfileScreen. Every size is a design value multiplied by one
 * width-based scale factor. Logout and account deletion are dialogs driven by state held in
 * ProfileScreen: menu rows only raise callbacks, and ProfileScreen runs the repository calls in
 * its own coroutine scope.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.widget.Toast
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.ui.theme.appDividerColor
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import com.lanvavia.jinmangxingqiu.ui.theme.bottomShadow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * How long the edit button stays enlarged before onEditProfile runs. Together with the tail below,
 * the feedback lasts 70 + 30 = 100 ms.
 */
private const val PROFILE_CLICK_FEEDBACK_GROW_MS = 70L
/**
 * Extra time the button stays enlarged after onEditProfile has been called, before the flag is
 * reset.
 */
private const val PROFILE_CLICK_FEEDBACK_TAIL_MS = 30L
/**
 * Scale applied to the edit button while it is pressed or while its post-click feedback window is
 * open.
 */
private const val PROFILE_CLICK_FEEDBACK_SCALE = 1.2f

/**
 * List order is display order. ProfileMenuList chooses each row's handler from action first, then
 * agreementType. The first two entries have neither, so they render with a null onClick and their
 * rows are not clickable. agreementType values are passed verbatim to onOpenAgreement.
 */
private val profileMenuEntries = listOf(
    ProfileMenuEntry("客服入口", danger = false, iconRes = R.drawable.ic_menu_service),
    ProfileMenuEntry("关于我们", danger = false, iconRes = R.drawable.ic_menu_about),
    ProfileMenuEntry("隐私政策", danger = false, agreementType = "privacy", iconRes = R.drawable.ic_menu_privacy),
    ProfileMenuEntry("用户协议", danger = false, agreementType = "user", iconRes = R.drawable.ic_menu_business),
    ProfileMenuEntry("注销账号", danger = true, action = ProfileMenuAction.DELETE_ACCOUNT, iconRes = R.drawable.ic_menu_delete_account),
    ProfileMenuEntry("退出登录", danger = true, action = ProfileMenuAction.LOGOUT, iconRes = R.drawable.ic_menu_logout),
)

/**
 * Owns all screen state and side effects. Navigation is delegated through the on* lambdas, and
 * asset records are opened with the keys "gold" or "cash".
 */
@Composable
fun ProfileScreen(
    modifier: Modifier = Modifier,
    onOpenWithdraw: () -> Unit,
    onOpenAgreement: (String) -> Unit,
    onOpenEditProfile: () -> Unit,
    onOpenAssetRecord: (String) -> Unit,
) {
    val store = koinInject<SessionStore>()
    val repository = koinInject<AuthRepository>()
    val context = LocalContext.current
    // UserSession() is shown until the store's flow emits. Collection pauses while the lifecycle
    // is below STARTED.
    val session by store.session.collectAsStateWithLifecycle(UserSession())
    // Plain remember, not rememberSaveable, so an open logout dialog is not restored after a
    // configuration change.
    val showLogoutConfirmDialog = remember { mutableStateOf(false) }
    // Null means no delete dialog. A non-null value is rendered by DeleteAccountDialog further
    // down and moves between Loading, Confirm, Blocked, Failed and Submitting.
    val deleteAccountState = remember { mutableStateOf<DeleteAccountUiState?>(null) }
    // Tied to this composition: leaving the screen cancels any precheck or delete request still
    // running.
    val scope = rememberCoroutineScope()
    val walletViewModel = koinViewModel<WalletViewModel>()
    val walletState by walletViewModel.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so load runs once each time ProfileScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        walletViewModel.load()
    }

    BoxWithConstraints(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Layout is designed for a 412dp-wide screen and scaled to the actual width.
        val scale = maxWidth.value / 412f
        // Example: on a 360dp-wide screen, scale = 360 / 412 ≈ 0.874, so the gap is about 14dp and
        // the top spacer below is about 43.7dp.
        val gap = 16f * scale
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height((50f * scale).dp))
            ProfileHeader(
                scale = scale,
                nickname = session.nickname,
                userId = session.userId,
                avatar = session.avatar,
                onEditProfile = onOpenEditProfile,
            )
            Spacer(modifier = Modifier.height(gap.dp))
            WalletCard(
                scale = scale,
                goldNumText = walletState.goldNum.toString(),
                balanceText = formatYuan(walletState.balance + walletState.lockedBalance),
                totalWithdrawText = formatYuan(walletState.totalWithdraw),
                totalGoldIncomeText = walletState.totalGoldIncome.toString(),
                onWithdrawClick = onOpenWithdraw,
                onGoldClick = { onOpenAssetRecord("gold") },
                onCashClick = { onOpenAssetRecord("cash") },
            )
            Spacer(modifier = Modifier.height(gap.dp))
            ProfileMenuList(
                scale = scale,
                onOpenAgreement = onOpenAgreement,
                onLogout = { showLogoutConfirmDialog.value = true },
                onDeleteAccount = {
                    deleteAccountState.value = DeleteAccountUiState.Loading
                    scope.launch {
                        // On Success, canDelete picks Confirm with the losses list or Blocked with
                        // the blocks list. On Error, Failed is shown with the server message.
                        when (val result = repository.deleteAccountPrecheck()) {
                            is ApiResult.Success -> {
                                deleteAccountState.value = if (result.data.canDelete) {
                                    DeleteAccountUiState.Confirm(result.data.losses)
                                } else {
                                    DeleteAccountUiState.Blocked(result.data.blocks)
                                }
                            }
                            is ApiResult.Error -> deleteAccountState.value =
                                DeleteAccountUiState.Failed(result.message)
                        }
                    }
                },
            )
            Spacer(modifier = Modifier.height((24f * scale).dp))
        }
    }

    // Placed outside BoxWithConstraints, so the dialog does not scroll with the column.
    if (showLogoutConfirmDialog.value) {
        LogoutConfirmDialog(
            onConfirm = {
                showLogoutConfirmDialog.value = false
                scope.launch { store.logout() }
            },
            onDismiss = { showLogoutConfirmDialog.value = false },
        )
    }

    // DeleteAccountDialog receives the current state. Its callbacks below are the only code paths
    // that change that state after the initial precheck.
    deleteAccountState.value?.let { state ->
        DeleteAccountDialog(
            state = state,
            onConfirm = {
                deleteAccountState.value = DeleteAccountUiState.Submitting
                scope.launch {
                    when (val result = repository.deleteAccount()) {
                        is ApiResult.Success -> {
                            // The state is cleared before logout, so the dialog is gone before the
                            // session is reset. The toast is shown after logout completes.
                            deleteAccountState.value = null
                            store.logout()
                            Toast.makeText(context, "账号已注销", Toast.LENGTH_SHORT).show()
                        }
                        is ApiResult.Error -> deleteAccountState.value =
                            DeleteAccountUiState.Failed(result.message)
                    }
                }
            },
            onRetry = {
                deleteAccountState.value = DeleteAccountUiState.Loading
                scope.launch {
                    when (val result = repository.deleteAccountPrecheck()) {
                        is ApiResult.Success -> {
                            deleteAccountState.value = if (result.data.canDelete) {
                                DeleteAccountUiState.Confirm(result.data.losses)
                            } else {
                                DeleteAccountUiState.Blocked(result.data.blocks)
                            }
                        }
                        is ApiResult.Error -> deleteAccountState.value =
                            DeleteAccountUiState.Failed(result.message)
                    }
                }
            },
            onDismiss = { deleteAccountState.value = null },
        )
    }
}

/**
 * Lays out the header in a fixed 412 × 85 design box. Each child is placed with absolute offsets
 * rather than by row or column flow.
 */
@Composable
private fun ProfileHeader(
    modifier: Modifier = Modifier,
    scale: Float,
    nickname: String,
    userId: String,
    avatar: String,
    onEditProfile: () -> Unit,
) {
    val soundPlayer = koinInject<SoundEffectPlayer>()
    // Press state comes from this interaction source and is reported only while a finger is down.
    val editInteraction = remember { MutableInteractionSource() }
    val editPressed by editInteraction.collectIsPressedAsState()
    // Keeps the button enlarged after release, until the click coroutine finishes its delays.
    val editFeedbackVisible = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Box(
        modifier = modifier
            .width((412f * scale).dp)
            .height((85f * scale).dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A blank avatar URL uses the bundled default image. A non-blank one is loaded by Coil and
        // falls back to the same default on error.
        if (avatar.isNotBlank()) {
            AsyncImage(
                model = avatar,
                contentDescription = null,
                modifier = Modifier
                    .offset((8f * scale).dp, (3f * scale).dp)
                    .size((80f * scale).dp)
                    .clip(CircleShape)
                    .border((1f * scale).dp, Color.Black, CircleShape),
                error = painterResource(R.drawable.default_avatar),
                contentScale = ContentScale.Crop,
            )
        } else {
            Image(
                painter = painterResource(R.drawable.default_avatar),
                contentDescription = null,
                modifier = Modifier
                    .offset((8f * scale).dp, (3f * scale).dp)
                    .size((80f * scale).dp)
                    .clip(CircleShape)
                    .border((1f * scale).dp, Color.Black, CircleShape),
                contentScale = ContentScale.Crop,
            )
        }

        // A blank nickname shows a fixed placeholder text instead of an empty line.
        Text(
            text = nickname.ifBlank { "昵称" },
            modifier = Modifier.offset((102f * scale).dp, (3f * scale).dp),
            color = Color.Black,
            fontSize = (20f * scale).sp,
            fontFamily = appFontFamily,
            lineHeight = (24f * scale).sp,
        )
        // A blank userId shows a fixed placeholder id after the "UID:" prefix.
        Text(
            text = "UID:" + userId.ifBlank { "00001" },
            modifier = Modifier.offset((102f * scale).dp, (29f * scale).dp),
            color = Color.Black,
            fontSize = (13f * scale).sp,
            lineHeight = (16f * scale).sp,
        )

        // Enlarged while pressed or during the feedback window; otherwise the normal size of 1.
        val editPressScale = if (editPressed || editFeedbackVisible.value) {
            PROFILE_CLICK_FEEDBACK_SCALE
        } else {
            1f
        }
        // Modifier order matters here. scale comes before background and clip, so the white
        // rounded background grows with the button. Scaling only affects drawing, so neighbouring
        // elements do not shift.
        Box(
            modifier = Modifier
                .offset((304f * scale).dp, (27f * scale).dp)
                .width((100f * scale).dp)
                .height((20f * scale).dp)
                .scale(editPressScale)
                .background(
                    color = Color.White,
                    shape = RoundedCornerShape((5f * scale).dp),
                )
                .clip(RoundedCornerShape((5f * scale).dp))
                .clickable(
                    interactionSource = editInteraction,
                    indication = LocalIndication.current,
                    onClick = {
                        soundPlayer.playClick()
                        editFeedbackVisible.value = true
                        // Keep the enlarged state briefly so the tap is visible before navigating.
                        scope.launch {
                            // Order of steps: wait 70 ms with the button enlarged, navigate, wait
                            // 30 ms, then shrink. If the screen leaves composition after
                            // navigating, the scope is cancelled and the reset is skipped along
                            // with the state.
                            delay(PROFILE_CLICK_FEEDBACK_GROW_MS)
                            onEditProfile()
                            delay(PROFILE_CLICK_FEEDBACK_TAIL_MS)
                            editFeedbackVisible.value = false
                        }
                    },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "编辑资料",
                color = Color.Black,
                fontSize = (12f * scale).sp,
                fontFamily = appFontFamily,
                lineHeight = (15f * scale).sp,
            )
        }
    }
}

/**
 * A 381 × 160 card. The border is drawn before the clip with the same 19-unit radius, so content
 * and background stay inside the rounded outline.
 */
@Composable
private fun WalletCard(
    modifier: Modifier = Modifier,
    scale: Float,
    goldNumText: String,
    balanceText: String,
    totalWithdrawText: String,
    totalGoldIncomeText: String,
    onWithdrawClick: () -> Unit,
    onGoldClick: () -> Unit,
    onCashClick: () -> Unit,
) {
    val soundPlayer = koinInject<SoundEffectPlayer>()
    Box(
        modifier = modifier
            .width((381f * scale).dp)
            .height((160f * scale).dp)
            .border((1f * scale).dp, Color.Black, RoundedCornerShape((19f * scale).dp))
            .clip(RoundedCornerShape((19f * scale).dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // Stretched to the card's exact bounds with FillBounds, so the image's aspect ratio is not
        // kept.
        Image(
            painter = painterResource(R.drawable.wallet_card_bg),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.FillBounds,
        )

        // A 190-unit-wide column holding two rows of two stats. Each stat has weight 1, so it gets
        // about 95 design units before padding.
        Column(
            modifier = Modifier
                .offset((8f * scale).dp, (7f * scale).dp)
                .width((190f * scale).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "钱包",
                modifier = Modifier.offset(x = (19f * scale).dp),
                color = Color.Black,
                fontSize = (23f * scale).sp,
                fontFamily = appFontFamily,
                lineHeight = (28f * scale).sp,
            )
            Row(
                modifier = Modifier
                    .offset(y = (1f * scale).dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // Clicking the gold figure plays the click sound and then opens the gold asset
                // record via onGoldClick.
                WalletStatItem(
                    label = "金币数量",
                    value = goldNumText,
                    fontFamily = appFontFamily,
                    scale = scale,
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = (9f * scale).dp,
                            top = (8f * scale).dp,
                            bottom = (3f * scale).dp,
                        ),
                    labelIconRes = R.drawable.ic_balance_locked_hint,
                    onClick = {
                        soundPlayer.playClick()
                        onGoldClick()
                    },
                )
                // Clicking the balance plays the click sound and then opens the cash asset record
                // via onCashClick.
                WalletStatItem(
                    label = "余额",
                    value = balanceText,
                    fontFamily = appFontFamily,
                    scale = scale,
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = (12f * scale).dp,
                            top = (8f * scale).dp,
                            bottom = (3f * scale).dp,
                        ),
                    labelIconRes = R.drawable.ic_balance_locked_hint,
                    onClick = {
                        soundPlayer.playClick()
                        onCashClick()
                    },
                )
            }
            Row(
                modifier = Modifier
                    .offset(y = (2f * scale).dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // No onClick is passed, so this stat and the next are display-only.
                WalletStatItem(
                    label = "累计提现",
                    value = totalWithdrawText,
                    fontFamily = appFontFamily,
                    scale = scale,
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = (9f * scale).dp,
                            top = (8f * scale).dp,
                            bottom = (3f * scale).dp,
                        ),
                    labelIconRes = R.drawable.ic_balance_locked_hint,
                )
                WalletStatItem(
                    label = "累计总收入",
                    value = totalGoldIncomeText,
                    fontFamily = appFontFamily,
                    scale = scale,
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = (12f * scale).dp,
                            top = (8f * scale).dp,
                            bottom = (3f * scale).dp,
                        ),
                    labelIconRes = R.drawable.ic_balance_locked_hint,
                )
            }
        }

        // Withdraw button at design offset (259, 58), size 90 × 30. It is drawn on top of the
        // stats column because it comes later in the Box.
        Box(
            modifier = Modifier
                .offset((259f * scale).dp, (58f * scale).dp)
                .size((90f * scale).dp, (30f * scale).dp)
                .border((1f * scale).dp, Color.Black, RoundedCornerShape((10f * scale).dp))
                .background(
                    color = Color(0xFFFFFF00),
                    shape = RoundedCornerShape((10f * scale).dp),
                )
                .clip(RoundedCornerShape((10f * scale).dp))
                .bottomShadow(
                    (10f * scale).dp,
                    (4f * scale).dp,
                    (1f * scale).dp,
                )
                .clickable {
                    // The sound is played before the callback, so it starts even if navigation
                    // replaces the screen right away.
                    soundPlayer.playClick()
                    onWithdrawClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "提现",
                color = Color.Black,
                fontSize = (23f * scale).sp,
                fontFamily = appFontFamily,
                lineHeight = (28f * scale).sp,
            )
        }
    }
}

/**
 * Label with an optional icon, and the value below it. The whole column becomes clickable only
 * when onClick is non-null.
 */
@Composable
private fun WalletStatItem(
    label: String,
    value: String,
    fontFamily: FontFamily,
    scale: Float,
    modifier: Modifier = Modifier,
    labelIconRes: Int? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is appended to the caller's modifier, so it comes after the caller's weight and
    // padding, and the padding area is inside the click target.
    val clickableModifier = if (onClick != null) {
        modifier.clickable(onClick = onClick)
    } else {
        modifier
    }
    Column(
        modifier = clickableModifier,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = label,
                color = Color.Black,
                fontSize = (14f * scale).sp,
                lineHeight = (16f * scale).sp,
            )
            if (labelIconRes != null) {
                Spacer(modifier = Modifier.width((3f * scale).dp))
                // Small 5 × 10 icon, added only when labelIconRes is given, with a 3-unit gap
                // after the label.
                Image(
                    painter = painterResource(labelIconRes),
                    contentDescription = "含待解锁金额",
                    modifier = Modifier
                        .width((5f * scale).dp)
                        .height((10f * scale).dp),
                )
            }
        }
        // The offset moves the value down 7 units visually but does not add to the column's
        // measured height.
        Text(
            text = value,
            modifier = Modifier.offset(y = (7f * scale).dp),
            color = Color.Black,
            fontSize = (16f * scale).sp,
            fontFamily = fontFamily,
            lineHeight = (19.5f * scale).sp,
        )
    }
}

/**
 * Maps each entry to a row and picks its click handler. The loop index is used only to leave out
 * the spacer after the last row.
 */
@Composable
private fun ProfileMenuList(
    modifier: Modifier = Modifier,
    scale: Float,
    onOpenAgreement: (String) -> Unit,
    onLogout: () -> Unit,
    onDeleteAccount: () -> Unit,
) {
    Column(
        modifier = modifier
            .width((412f * scale).dp)
            .padding(vertical = (7f * scale).dp),
        horizontalAlignment = Alignment.Start,
    ) {
        profileMenuEntries.forEachIndexed { index, entry ->
            val onClick = when {
                entry.action == ProfileMenuAction.LOGOUT -> onLogout
                entry.action == ProfileMenuAction.DELETE_ACCOUNT -> onDeleteAccount
                entry.agreementType != null -> ({ onOpenAgreement(entry.agreementType) })
                else -> null
            }
            ProfileMenuItem(
                label = entry.label,
                danger = entry.danger,
                scale = scale,
                iconRes = entry.iconRes,
                onClick = onClick,
            )
            // Spacing of 5 units goes between rows only, never after the final one.
            if (index != profileMenuEntries.lastIndex) {
                Spacer(modifier = Modifier.height((5f * scale).dp))
            }
        }
    }
}

/**
 * One 50-unit-high row with icon, label and trailing arrow, followed by a thin divider.
 */
@Composable
private fun ProfileMenuItem(
    label: String,
    danger: Boolean,
    scale: Float,
    iconRes: Int,
    onClick: (() -> Unit)? = null,
) {
    // Danger entries (delete account and logout) use red text; all others use black.
    val color = if (danger) Color(0xFFFE0000) else Color.Black
    val soundPlayer = koinInject<SoundEffectPlayer>()
    Column(
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height((50f * scale).dp)
                .clickable(enabled = onClick != null) {
                    soundPlayer.playClick()
                    onClick?.invoke()
                }
                .padding(start = (29f * scale).dp, end = (36f * scale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = Modifier.size((26f * scale).dp),
            )
            Spacer(modifier = Modifier.width((14f * scale).dp))
            Text(
                text = label,
                color = color,
                fontSize = (16f * scale).sp,
                lineHeight = (19f * scale).sp,
            )
            // The weighted spacer takes the remaining width, pushing the arrow to the row's end
            // padding.
            Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(R.drawable.ic_arrow_right),
                contentDescription = null,
                modifier = Modifier.size((26f * scale).dp),
            )
        }
        // Divider under every row, including the last, inset 11 units on each side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = (11f * scale).dp)
                .height((1f * scale).dp)
                .background(appDividerColor),
        )
    }
}
