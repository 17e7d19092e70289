/*
 * Checks the backend version endpoint and, when there is an update, places a modal update dialog
 * over the app. The dialog moves through prompt, download, install-permission and failure phases,
 * held in one UpdatePhase state. One UpdateGate takes an injected ApiService and download lambda
 * and drives a minimal dialog. The parameterless UpdateGate resolves ApiService from Koin,
 * compares version codes and drives the styled dialog through ApkInstaller. In both dialogs a
 * button only bumps an attempt counter, and a LaunchedEffect keyed on that counter runs the
 * download. ON_RESUME observers pick up permission granted in system settings.
 */
package com.lanvavia.jinmangxingqiu.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton as M3TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.AppVersionDto
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.apiCall
import com.lanvavia.jinmangxingqiu.utils.ApkInstaller
import java.io.File
import kotlinx.coroutines.CancellationException
import org.koin.compose.currentKoinScope

/**
 * Phases of an update dialog; each dialog keeps one of these in Compose state, and its `when`
 * picks which body to draw.
 */
private sealed interface UpdatePhase {
    object Prompt : UpdatePhase

    /**
     * percent is passed on as reported; the styled body treats a negative value as unknown
     * progress.
     */
    data class Downloading(val percent: Int) : UpdatePhase

    object NeedInstallPermission : UpdatePhase

    /**
     * message is shown to the user as it stands, so it should be readable text.
     */
    data class Failed(val message: String) : UpdatePhase
}

/**
 * 启动时拉取版本信息，有新版本时在 [content] 之上弹出更新弹窗。
 * [download] 返回 false 表示缺少安装权限。
 */
@Composable
fun UpdateGate(
    api: ApiService,
    download: suspend (AppVersionDto, (Int) -> Unit) -> Boolean,
    content: @Composable () -> Unit
) {
    // Stays null, so no dialog is drawn, until a successful response carries a non-null data
    // payload.
    var info by remember { mutableStateOf<AppVersionDto?>(null) }

    // Keyed on api: the request runs on first composition and again only if a different ApiService
    // instance is passed in.
    LaunchedEffect(api) {
        // runCatching turns a thrown network error into a null response, so a failed check leaves
        // info null and shows nothing.
        val result = runCatching { api.getAppVersion() }
        val response = result.getOrNull()
        if (response != null && response.isSuccessful) {
            info = response.body()?.data
        }
    }

    // content is composed first so the dialog draws on top of it.
    content()
    // Shown whenever the server returned data; no version comparison happens on this path.
    info?.let { UpdateDialog(it, download) }
}

/**
 * Minimal dialog for the injected-download path; onDismissRequest does nothing, so back press and
 * outside taps cannot close it.
 */
@Composable
private fun UpdateDialog(
    info: AppVersionDto,
    download: suspend (AppVersionDto, (Int) -> Unit) -> Boolean
) {
    var phase by remember { mutableStateOf<UpdatePhase>(UpdatePhase.Prompt) }
    var attempt by remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // 递增 attempt，触发下方 LaunchedEffect 重新下载
    fun startDownload() {
        attempt++
    }

    // attempt starts at 0, so the first composition returns early; each tap or resume bump cancels
    // any running run and downloads again from 0%.
    LaunchedEffect(attempt) {
        if (attempt == 0) return@LaunchedEffect
        phase = UpdatePhase.Downloading(0)
        try {
            // The progress callback replaces phase on every report, which recomposes the
            // percentage text.
            val started = download(info) { percent -> phase = UpdatePhase.Downloading(percent) }
            // false means the install permission is missing, not that the download failed. Once
            // the installer has opened, the prompt returns, so a cancelled install can start again.
            phase = if (started) UpdatePhase.Prompt else UpdatePhase.NeedInstallPermission
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from a newer attempt or from leaving composition, is
            // not shown as a failure.
            throw e
        } catch (e: Exception) {
            // Any other exception lands in Failed, whose button calls startDownload to retry.
            phase = UpdatePhase.Failed(e.message ?: "下载失败")
        }
    }

    // 从系统设置授权安装后回到应用时重新发起
    DisposableEffect(lifecycleOwner) {
        // phase is read when the event fires, so coming back to the app restarts the download only
        // while install permission is the missing step; ON_RESUME in any other phase is ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && phase == UpdatePhase.NeedInstallPermission) {
                startDownload()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when lifecycleOwner changes, keeps it from
        // outliving the dialog.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Dialog(onDismissRequest = {}) {
        Column {
            when (val current = phase) {
                UpdatePhase.Prompt -> {
                    Text(text = "发现新版本")
                    // The material3 button is imported as M3TextButton because this file defines
                    // its own private TextButton.
                    M3TextButton(onClick = ::startDownload) {
                        Text(text = "立即更新")
                    }
                }
                is UpdatePhase.Downloading -> {
                    Text(text = "正在下载安装包... ${current.percent}%")
                }
                UpdatePhase.NeedInstallPermission -> {
                    Text(text = "请允许安装未知来源应用")
                }
                is UpdatePhase.Failed -> {
                    Text(text = current.message)
                    M3TextButton(onClick = ::startDownload) {
                        Text(text = "重试")
                    }
                }
            }
        }
    }
}

private const val TAG = "AppUpdate"

/** 应用内受控更新：启动时查后端版本信息，有新版本则展示更新弹框并在应用内完成下载安装。 */
@Composable
fun UpdateGate() {
    val context = LocalContext.current
    val scope = currentKoinScope()
    // ApiService is fetched from the current Koin scope and cached until that scope changes.
    val api = remember(scope) { scope.get<ApiService>() }
    val updateDto = remember { mutableStateOf<AppVersionDto?>(null) }
    // rememberSaveable keeps this flag across Activity recreation, so the request runs once per
    // saved state; updateDto uses plain remember and is not saved.
    val checked = rememberSaveable { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        if (checked.value) return@LaunchedEffect
        checked.value = true
        // apiCall labels failures with this message; any result other than Success leaves the
        // dialog hidden.
        val result = apiCall("版本检查失败") { api.getAppVersion() }
        if (result is ApiResult.Success) {
            val dto = result.data
            if (dto != null) {
                // If the package info cannot be read this is 0, so any positive latestVersionCode
                // counts as newer.
                val current = currentVersionCode(context)
                // Example: installed 10203, latestVersionCode 10300 and minVersionCode 10250 show
                // the dialog with forceUpdate true even if the server sent false. An installed
                // 10300 or higher shows nothing.
                if (dto.latestVersionCode > current) {
                    // 低于 minVersionCode 的版本同样按强制更新处理
                    updateDto.value = dto.copy(forceUpdate = dto.forceUpdate || current < dto.minVersionCode)
                }
            }
        }
    }

    // onClose clears updateDto, which removes the dialog until the state is recreated.
    updateDto.value?.let { dto ->
        UpdateDialog(dto = dto, onClose = { updateDto.value = null })
    }
}

/**
 * Styled dialog: one header and one notched body background are shared, and the current phase
 * picks the body composable shown inside.
 */
@Composable
private fun UpdateDialog(dto: AppVersionDto, onClose: () -> Unit) {
    val context = LocalContext.current
    // null when the context is not an Activity; a forced dismiss then does nothing.
    val activity = context as? Activity
    // A blank updateUrl falls back to DEFAULT_APK_URL for both the download and the copy-link
    // action.
    val downloadUrl = dto.updateUrl.ifBlank { DEFAULT_APK_URL }
    val currentVersion = remember(context) { currentVersionName(context) }
    val density = LocalDensity.current
    // The shape converts dp to px, so it is rebuilt only when density changes.
    val bodyShape = remember(density) { updateBodyShape(density) }
    val phase = remember { mutableStateOf<UpdatePhase>(UpdatePhase.Prompt) }
    val downloadAttempt = remember { mutableIntStateOf(0) }
    // Kept after a download so the permission phase can install it without downloading again.
    val downloadedApk = remember { mutableStateOf<File?>(null) }
    // Seeded at composition and refreshed on every ON_RESUME, so coming back from the settings
    // screen switches the button from "去开启" to "继续安装".
    val canInstall = remember { mutableStateOf(ApkInstaller.canInstallPackages(context)) }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                canInstall.value = ApkInstaller.canInstallPackages(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    fun startDownload() {
        downloadAttempt.intValue += 1
    }

    // Same counter pattern: 0 skips, and each increment cancels the running effect and restarts
    // the download.
    LaunchedEffect(downloadAttempt.intValue) {
        if (downloadAttempt.intValue == 0) return@LaunchedEffect
        phase.value = UpdatePhase.Downloading(0)
        try {
            val apk = ApkInstaller.download(context, downloadUrl) { percent ->
                phase.value = UpdatePhase.Downloading(percent)
            }
            downloadedApk.value = apk
            // Permission is checked only after the file is downloaded. If allowed, the installer
            // launches; if not, the phase becomes NeedInstallPermission and the apk is kept for
            // onAction.
            if (ApkInstaller.canInstallPackages(context)) {
                canInstall.value = true
                // A successful install call closes the dialog, even for a forced update. A thrown
                // call moves to Failed, which points at the copy-link fallback.
                if (runCatching { ApkInstaller.install(context, apk) }.isSuccess) onClose() else {
                    phase.value = UpdatePhase.Failed("无法唤起系统安装器，请用下方的复制链接手动下载安装")
                }
            } else {
                phase.value = UpdatePhase.NeedInstallPermission
            }
        } catch (e: Exception) {
            // The exception is logged; the fallback text is used when e.message is null.
            Log.w(TAG, "安装包下载失败", e)
            phase.value = UpdatePhase.Failed(e.message ?: "下载失败，请检查网络后重试")
        }
    }

    // A forced update finishes the Activity instead of closing, so the app cannot be used without
    // updating; an optional one just closes.
    fun dismiss() {
        if (dto.forceUpdate) activity?.finish() else onClose()
    }

    val title = when (phase.value) {
        UpdatePhase.Prompt -> "发现新版本"
        is UpdatePhase.Downloading -> "正在下载新版本"
        UpdatePhase.NeedInstallPermission -> "还差一步"
        is UpdatePhase.Failed -> "更新失败"
    }
    // Outside taps dismiss only optional updates. Back press always calls dismiss, which finishes
    // the Activity for forced ones.
    Dialog(
        onDismissRequest = ::dismiss,
        properties = DialogProperties(dismissOnClickOutside = !dto.forceUpdate),
    ) {
        // Header and body are stacked in one Box. The body starts BodyTop down and is drawn after
        // the header, so it covers the header's lower part. The header still shows through the
        // notch in the body's top edge.
        Box(Modifier.width(DialogWidth), contentAlignment = Alignment.TopStart) {
            UpdateHeader(title, versionNameOf(dto.latestVersionCode))
            Column(
                modifier = Modifier
                    .padding(top = BodyTop)
                    .fillMaxWidth()
                    .clip(bodyShape)
                    .background(BodyBrush)
                    .padding(start = 18.dp, top = 19.dp, end = 16.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when (val current = phase.value) {
                    // onLater closes directly; PromptContent shows that button only for optional
                    // updates.
                    UpdatePhase.Prompt -> PromptContent(
                        dto = dto,
                        currentVersion = currentVersion,
                        onStart = ::startDownload,
                        onLater = onClose,
                    )

                    is UpdatePhase.Downloading -> DownloadingContent(
                        percent = current.percent,
                        currentVersion = currentVersion,
                    )

                    UpdatePhase.NeedInstallPermission -> NeedPermissionContent(
                        forceUpdate = dto.forceUpdate,
                        installAllowed = canInstall.value,
                        currentVersion = currentVersion,
                        onAction = {
                            if (canInstall.value) {
                                // With permission, the kept apk is installed; a missing file or a
                                // thrown install call moves to Failed. Without permission, system
                                // settings open, and the ON_RESUME observer updates canInstall on
                                // return.
                                val apk = downloadedApk.value
                                if (apk == null || runCatching { ApkInstaller.install(context, apk) }.isFailure) {
                                    phase.value = UpdatePhase.Failed("无法唤起系统安装器，请用下方的复制链接手动下载安装")
                                } else onClose()
                            } else {
                                ApkInstaller.openInstallPermissionSettings(context)
                            }
                        },
                        onLater = ::dismiss,
                    )

                    is UpdatePhase.Failed -> FailedContent(
                        message = current.message,
                        forceUpdate = dto.forceUpdate,
                        currentVersion = currentVersion,
                        onRetry = ::startDownload,
                        onCopyLink = { copyDownloadLink(context, downloadUrl) },
                        onLater = ::dismiss,
                    )
                }
            }
        }
    }
}

// ---- 弹框结构 ----

private val DialogWidth = 279.dp
/**
 * The body starts 64dp down, so it overlaps this 158dp header by 94dp; the header stays visible
 * only above that and inside the notch.
 */
private val HeaderHeight = 158.dp
private val BodyTop = 64.dp

// 文案色：正文 / 次要 / 提示
private val BodyTextMain = Color(0xFF333333)
private val BodyTextSub = Color(0xFF666666)
private val BodyTextHint = Color(0xFF999999)

/**
 * Mint at the top-left corner, white across the middle 35%–72%, lavender at the bottom-right.
 */
private val BodyBrush = Brush.linearGradient(
    0f to Color(0xFFE6FFFA),
    0.35f to Color.White,
    0.72f to Color.White,
    1f to Color(0xFFDCDCF4),
)

// 顶边左段平齐，右段经三次曲线下沉 30dp，其余各角为圆角
private fun updateBodyShape(density: Density): Shape {
    val corner = with(density) { 20.dp.toPx() }
    val notchDepth = with(density) { 30.dp.toPx() }
    val curveStart = with(density) { 139.dp.toPx() }
    val curveEnd = with(density) { 173.dp.toPx() }
    // The control handles sit 40% of the curve's width in from each end and are level with its
    // ends, giving a smooth S. At density 2 the curve spans 278px to 346px, control is 27.2px and
    // the drop is 60px.
    val control = (curveEnd - curveStart) * 0.4f
    // The path runs clockwise from the left edge: top-left arc, flat top to curveStart, S-curve
    // down to notchDepth, then flat to the top-right arc. It closes with the right, bottom and
    // left edges and rounded corners.
    return GenericShape { size, _ ->
        moveTo(0f, corner)
        arcTo(Rect(0f, 0f, corner, corner), 180f, 90f, false)
        lineTo(curveStart, 0f)
        cubicTo(curveStart + control, 0f, curveEnd - control, notchDepth, curveEnd, notchDepth)
        lineTo(size.width - corner, notchDepth)
        // This corner is rounded at the lowered edge, so its rect starts at notchDepth rather than
        // 0.
        arcTo(Rect(size.width - corner, notchDepth, size.width, notchDepth + corner), 270f, 90f, false)
        lineTo(size.width, size.height - corner)
        arcTo(Rect(size.width - corner, size.height - corner, size.width, size.height), 0f, 90f, false)
        lineTo(corner, size.height)
        arcTo(Rect(0f, size.height - corner, corner, size.height), 90f, 90f, false)
        close()
    }
}

/**
 * The 6dp horizontal padding makes the header slightly narrower than the body below it.
 */
@Composable
private fun UpdateHeader(title: String, version: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp)
            .height(HeaderHeight)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFFFF251D), Color(0xFFFF8C42))))
            .padding(start = 20.dp, top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.Bold,
        )
        // version comes from versionNameOf, so code 10203 shows as "V1.2.03".
        Text(
            text = "V$version",
            color = Color(0xCCFFFFFF),
            fontSize = 12.sp,
            lineHeight = 17.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A blank updateLog gets a generic text, helpText appears only when non-blank, and the later
 * button only for optional updates.
 */
@Composable
private fun PromptContent(dto: AppVersionDto, currentVersion: String, onStart: () -> Unit, onLater: () -> Unit) {
    BodyLabel("更新内容")
    Spacer(Modifier.height(8.dp))
    BodyParagraph(dto.updateLog.ifBlank { "我们优化了部分功能与体验，建议更新到最新版本。" })
    if (dto.forceUpdate) {
        Spacer(Modifier.height(8.dp))
        BodyHint("本次更新为必需，完成后才能继续使用。")
    }
    // 按钮区（下载更新 / 稍后再说）距正文 42dp
    Spacer(Modifier.height(42.dp))
    PrimaryButton("下载更新", onStart)
    if (!dto.forceUpdate) {
        Spacer(Modifier.height(8.dp))
        TextButton("稍后再说", onLater)
    }
    if (dto.helpText.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        BodyHint(dto.helpText)
    }
    Spacer(Modifier.height(8.dp))
    VersionFooter(currentVersion)
}

@Composable
private fun DownloadingContent(percent: Int, currentVersion: String) {
    BodyLabel("下载进度")
    Spacer(Modifier.height(8.dp))
    val progressModifier = Modifier
        .fillMaxWidth()
        .height(8.dp)
        .clip(RoundedCornerShape(4.dp))
    // A negative percent draws an indeterminate bar; otherwise 0–100 maps to 0f–1f, so 45 fills
    // 0.45 of the track.
    if (percent < 0) {
        LinearProgressIndicator(
            modifier = progressModifier,
            color = Color(0xFFFF3B1E),
            trackColor = Color(0xFFF0F0F5),
        )
    } else {
        LinearProgressIndicator(
            progress = { percent / 100f },
            modifier = progressModifier,
            color = Color(0xFFFF3B1E),
            trackColor = Color(0xFFF0F0F5),
        )
    }
    Spacer(Modifier.height(10.dp))
    BodyParagraph(if (percent < 0) "下载中…" else "已下载 $percent%")
    Spacer(Modifier.height(6.dp))
    BodyHint("请保持网络畅通，不要关闭应用。")
    // 进度条下空位 + 版本号（横向居中），不放按钮
    Spacer(Modifier.height(24.dp))
    VersionFooter(currentVersion)
}

/**
 * One button serves both cases: its label and onAction's branch follow installAllowed, which the
 * caller refreshes on resume.
 */
@Composable
private fun NeedPermissionContent(
    forceUpdate: Boolean,
    installAllowed: Boolean,
    currentVersion: String,
    onAction: () -> Unit,
    onLater: () -> Unit,
) {
    // The app name is read from resources so the prompt names this app as the system settings list
    // shows it.
    val appName = stringResource(R.string.app_name)
    BodyLabel("安装权限")
    Spacer(Modifier.height(8.dp))
    BodyParagraph("请允许「$appName」安装应用，我们才能完成本次更新。")
    Spacer(Modifier.height(42.dp))
    PrimaryButton(if (installAllowed) "继续安装" else "去开启", onAction)
    if (!forceUpdate) {
        Spacer(Modifier.height(8.dp))
        TextButton("稍后再说", onLater)
    }
    Spacer(Modifier.height(8.dp))
    VersionFooter(currentVersion)
}

/**
 * Retry and copy-link are always offered, even for forced updates; only the later button depends
 * on forceUpdate.
 */
@Composable
private fun FailedContent(
    message: String,
    forceUpdate: Boolean,
    currentVersion: String,
    onRetry: () -> Unit,
    onCopyLink: () -> Unit,
    onLater: () -> Unit,
) {
    BodyLabel("下载失败")
    Spacer(Modifier.height(8.dp))
    BodyParagraph(message)
    Spacer(Modifier.height(42.dp))
    PrimaryButton("重试", onRetry)
    Spacer(Modifier.height(8.dp))
    TextButton("复制下载链接", onCopyLink)
    if (!forceUpdate) {
        Spacer(Modifier.height(4.dp))
        TextButton("稍后再说", onLater)
    }
    Spacer(Modifier.height(8.dp))
    VersionFooter(currentVersion)
}

@Composable
private fun BodyLabel(text: String) = Text(
    text = text,
    color = BodyTextMain,
    fontSize = 14.sp,
    lineHeight = 20.sp,
    fontWeight = FontWeight.Medium,
)

@Composable
private fun BodyParagraph(text: String) = Text(
    text = text,
    color = BodyTextSub,
    fontSize = 13.sp,
    lineHeight = 24.sp,
)

@Composable
private fun BodyHint(text: String) = Text(
    text = text,
    color = BodyTextHint,
    fontSize = 12.sp,
    lineHeight = 19.sp,
)

@Composable
private fun VersionFooter(version: String) {
    // currentVersionName returns "" when the name cannot be read, and the footer is then omitted.
    if (version.isBlank()) return
    Text(
        text = "当前版本v$version",
        color = BodyTextHint,
        fontSize = 12.sp,
        lineHeight = 17.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Custom gradient pill button; the whole 40dp-high row is the tap target.
 */
@Composable
private fun PrimaryButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .clip(RoundedCornerShape(28.dp))
            .background(Brush.verticalGradient(listOf(Color(0xFFFF1B19), Color(0xFFFF9745))))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = Color.White, fontSize = 14.sp, lineHeight = 20.sp)
    }
}

/**
 * Text-only button with the default click indication, used for secondary actions.
 */
@Composable
private fun TextButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = BodyTextHint, fontSize = 14.sp)
    }
}

private fun copyDownloadLink(context: Context, url: String) {
    // If no clipboard manager comes back, nothing is copied but the toast still reports success.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    cm?.setPrimaryClip(ClipData.newPlainText("下载地址", url))
    Toast.makeText(context, "下载地址已复制", Toast.LENGTH_SHORT).show()
}

// ---- 版本号 ----

private fun currentVersionCode(context: Context): Int = runCatching {
    // longVersionCode is narrowed to Int; any exception while reading package info yields 0.
    context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()
}.getOrDefault(0)

/** 按 major*10000 + minor*100 + patch 解出的可读版本号。 */
private fun versionNameOf(versionCode: Int): String =
    "${versionCode / 10000}.${versionCode % 10000 / 100}.${"%02d".format(versionCode % 100)}"

/**
 * A null versionName or any exception gives "", which hides VersionFooter.
 */
private fun currentVersionName(context: Context): String = runCatching {
    context.packageManager.getPackageInfo(context.packageName, 0).versionName
}.getOrNull() ?: ""

// 更新地址为空时的兜底安装包地址
private const val DEFAULT_APK_URL = "https://update.example/app/latest.apk"
