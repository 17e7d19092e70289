package com.lanvavia.jinmangxingqiu.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.model.AppVersionDto
import kotlinx.coroutines.CancellationException

/**
 * Only one phase shows at a time; the dialog renders whichever is current.
 */
private sealed interface UpdatePhase {
    object Prompt : UpdatePhase

    data class Downloading(val percent: Int) : UpdatePhase

    object NeedInstallPermission : UpdatePhase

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
    var info by remember { mutableStateOf<AppVersionDto?>(null) }

    // Keyed on api, so the fetch runs once per ApiService instance. Any thrown error, a
    // non-success response, or a null body or data leaves info null, and no dialog appears.
    LaunchedEffect(api) {
        val result = runCatching { api.getAppVersion() }
        val response = result.getOrNull()
        if (response != null && response.isSuccessful) {
            info = response.body()?.data
        }
    }

    content()
    // Drawn after content so the dialog sits above it.
    info?.let { UpdateDialog(it, download) }
}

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

    // Changing attempt cancels any running download and starts a new one.
    LaunchedEffect(attempt) {
        // attempt starts at 0, so nothing downloads until the user taps or resume retries.
        if (attempt == 0) return@LaunchedEffect
        phase = UpdatePhase.Downloading(0)
        try {
            val started = download(info) { percent -> phase = UpdatePhase.Downloading(percent) }
            // false means the install permission is missing, not that the download failed.
            if (!started) {
                phase = UpdatePhase.NeedInstallPermission
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phase = UpdatePhase.Failed(e.message ?: "下载失败")
        }
    }

    // 从系统设置授权安装后回到应用时重新发起
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && phase == UpdatePhase.NeedInstallPermission) {
                startDownload()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The empty handler keeps back presses and outside taps from closing the dialog, so the update
    // cannot be skipped.
    Dialog(onDismissRequest = {}) {
        Column {
            when (val current = phase) {
                UpdatePhase.Prompt -> {
                    Text(text = "发现新版本")
                    TextButton(onClick = ::startDownload) {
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
                    TextButton(onClick = ::startDownload) {
                        Text(text = "重试")
                    }
                }
            }
        }
    }
}
