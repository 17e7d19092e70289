/*
 * Shows the user agreement or the privacy policy, either as a full screen or inside a full-width
 * Dialog, and both routes share one content composable. That content stacks a cropped background
 * image, a white header laid out on a 412-wide design scaled to the screen, and a WebView placed
 * below the 98-unit header. The WebView is built once per URL, loads the remote page with
 * JavaScript off, and shows a tappable retry prompt when the main page fails. It is destroyed when
 * it leaves composition or when the URL changes.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.koinInject

/** 协议类型：用户协议 / 隐私政策 */
const val AGREEMENT_TYPE_USER = "user"
/**
 * These are the only type values the helpers below compare against.
 */
const val AGREEMENT_TYPE_PRIVACY = "privacy"

/** 远端线上托管的协议页面地址 */
const val URL_USER_AGREEMENT = "https://agreements.example/agreement/user-agreement.html"
const val URL_PRIVACY_POLICY = "https://agreements.example/agreement/privacy-policy.html"

/**
 * Any string other than AGREEMENT_TYPE_PRIVACY, unknown or empty ones included, falls back to the
 * user agreement title.
 */
fun agreementTitle(type: String): String = when (type) {
    AGREEMENT_TYPE_PRIVACY -> "隐私政策"
    else -> "用户协议"
}

/**
 * This uses the same fallback as agreementTitle, so an unknown type still gets a matching title
 * and URL pair.
 */
fun agreementUrl(type: String): String = when (type) {
    AGREEMENT_TYPE_PRIVACY -> URL_PRIVACY_POLICY
    else -> URL_USER_AGREEMENT
}

/**
 * 全屏直接打开协议页面。
 */
@Composable
fun AgreementScreen(type: String, onBack: () -> Unit) {
    AgreementContent(title = agreementTitle(type), url = agreementUrl(type), onBack = onBack)
}

/**
 * 以覆盖式全屏 Dialog 的形式展示协议内容。
 */
@Composable
fun AgreementOverlay(type: String, onBack: () -> Unit) {
    // With usePlatformDefaultWidth = false, the dialog content can fill the window width instead
    // of the platform's narrower default; a dismiss request also calls onBack.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        AgreementContent(title = agreementTitle(type), url = agreementUrl(type), onBack = onBack)
    }
}

@Composable
private fun AgreementContent(title: String, url: String, onBack: () -> Unit) {
    // While this is composed, the system back action calls onBack instead of the default back
    // behaviour.
    BackHandler(onBack = onBack)

    // maxWidth from these constraints drives the scale. For example, a 360dp-wide box gives
    // 360/412 ≈ 0.874, so the header is about 85.6dp tall and the web content starts at the same
    // offset.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The background is drawn first, so the header and the web view paint over it.
        Image(
            painter = painterResource(R.drawable.bg_main),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // 以 412 的设计宽度按屏幕宽度缩放
        val scale = maxWidth.value / 412f

        // 顶部栏（白底 + 返回图标 + 标题）
        AgreementHeader(title = title, scale = scale, onBack = onBack)

        // 协议网页内容
        AgreementWebView(
            url = url,
            modifier = Modifier
                .padding(top = (98f * scale).dp)
                .fillMaxSize(),
        )
    }
}

@Composable
private fun AgreementHeader(title: String, scale: Float, onBack: () -> Unit) {
    // The click sound player is resolved through Koin.
    val player: SoundEffectPlayer = koinInject()

    // A width of 412 × scale equals maxWidth, so the header spans the full screen width at any
    // size.
    Box(
        modifier = Modifier
            .width((412f * scale).dp)
            .height((98f * scale).dp)
            .background(Color.White),
        contentAlignment = Alignment.TopStart,
    ) {
        // 返回按钮：播放点击音效后返回
        Image(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = null,
            modifier = Modifier
                .offset(x = (27f * scale).dp, y = (54f * scale).dp)
                .size((30f * scale).dp, (27f * scale).dp)
                .clickable { player.playClick(); onBack() },
        )

        // The title sits to the right of the back icon, which ends at 27 + 30 = 57 design units.
        Text(
            text = title,
            modifier = Modifier.offset(x = (78f * scale).dp, y = (49f * scale).dp),
            color = Color.Black,
            fontSize = (32f * scale).sp,
            fontFamily = appFontFamily,
            lineHeight = (38f * scale).sp,
        )
    }
}

/**
 * 用原生 WebView 加载协议的线上 HTML 页面。
 *
 * 用 [remember] 缓存 WebView 实例，避免重组时重新创建；
 * 失败时不打开系统浏览器，留在本页并显示可点击的"加载失败，点击重试"提示。
 */
@Composable
private fun AgreementWebView(url: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on url, so switching to another document starts with the prompt hidden.
    var errorVisible by remember(url) { mutableStateOf(false) }

    // Keyed on url, so recomposition reuses the same WebView, but a new url builds a fresh one.
    val webView = remember(url) {
        WebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            settings.javaScriptEnabled = false
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError,
                ) {
                    // Only main-frame failures show the prompt; a failed subresource such as an
                    // image leaves the page as it is.
                    if (request.isForMainFrame) errorVisible = true
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // Any new load hides the prompt; a page that then fails shows it again, and it
                    // stays once that load finishes.
                    errorVisible = false
                }
            }
            // Loading starts here, when the view is created, before AndroidView attaches it.
            loadUrl(url)
        }
    }

    // Keyed on the instance, so the old WebView is destroyed both on a url change and when the
    // screen leaves composition.
    DisposableEffect(webView) {
        onDispose { webView.destroy() }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // The factory hands back the remembered instance instead of making a new view.
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())

        // The prompt is declared after the AndroidView, so it is drawn on top of the page.
        if (errorVisible) {
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .clip(RoundedCornerShape(8.dp))
                    .background(Color(0x99000000))
                    .clickable {
                        // The prompt hides at once; if the reload fails, onReceivedError shows it
                        // again.
                        errorVisible = false
                        webView.loadUrl(url)
                    }
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) {
                Text(text = "加载失败，点击重试", color = Color.White, fontSize = 15.sp)
            }
        }
    }
}
