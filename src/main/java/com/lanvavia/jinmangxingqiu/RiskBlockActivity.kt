/*
 * Shows a full-screen block page when a risk check stops the user, and offers a way out that
 * depends on the block type. The companion's intent builder stores the type by enum name, and
 * onCreate reads it back. Screen state lives in three remembered flags inside setContent and is
 * passed down to the stateless RiskBlockScreen. Its button callbacks run RiskControlManager calls
 * on the composition's coroutine scope. A successful recheck sets up the app's SDKs and moves on
 * to MainActivity, while a successful review request only flips the screen to a confirmation
 * message.
 */
package com.lanvavia.jinmangxingqiu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.risk.RiskBlockType
import com.lanvavia.jinmangxingqiu.risk.RiskControlManager
import com.lanvavia.jinmangxingqiu.ui.theme.ZhiquheziTheme
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class RiskBlockActivity : ComponentActivity() {
    private val riskControlManager by inject<RiskControlManager>()
    private val sessionStore by inject<SessionStore>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, or a name that matches no RiskBlockType constant, makes valueOf throw,
        // so the screen falls back to the DEVICE_BLACKLISTED layout instead of crashing.
        val type = runCatching {
            RiskBlockType.valueOf(intent.getStringExtra(EXTRA_TYPE).orEmpty())
        }.getOrDefault(RiskBlockType.DEVICE_BLACKLISTED)

        setContent {
            ZhiquheziTheme {
                val scope = rememberCoroutineScope()
                // Until SessionStore emits, the default UserSession supplies userId, so the
                // message may first show the form without a UID and then recompose with one.
                val session by sessionStore.session.collectAsStateWithLifecycle(initialValue = UserSession())
                // These flags use remember rather than rememberSaveable, so they reset on a
                // configuration change; a submitted review, for example, shows its button again
                // after rotation.
                var rechecking by remember { mutableStateOf(false) }
                var submitting by remember { mutableStateOf(false) }
                var submitted by remember { mutableStateOf(false) }

                RiskBlockScreen(
                    type = type,
                    userId = session.userId,
                    rechecking = rechecking,
                    submitting = submitting,
                    submitted = submitted,
                    onRetry = {
                        scope.launch {
                            // The flag disables the retry button while the suspend call runs,
                            // which blocks a second recheck from a double tap.
                            rechecking = true
                            val result = riskControlManager.recheck()
                            rechecking = false
                            // Only a null result counts as cleared. The app then runs its
                            // privacy-sensitive SDK setup and opens MainActivity, and finish drops
                            // this screen so Back cannot return to it.
                            if (result == null) {
                                val app = application as JinmangApp
                                app.initPrivacySensitiveSDKs()
                                startActivity(Intent(this@RiskBlockActivity, MainActivity::class.java))
                                finish()
                            } else {
                                Toast.makeText(this@RiskBlockActivity, "仍检测到 USB 调试已开启", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onSubmitReview = {
                        scope.launch {
                            submitting = true
                            // On success the submitted flag replaces the review button with a
                            // confirmation text; on failure the button comes back and a toast asks
                            // the user to retry.
                            val ok = riskControlManager.requestReview()
                            submitting = false
                            if (ok) {
                                submitted = true
                            } else {
                                Toast.makeText(this@RiskBlockActivity, "提交失败，请检查网络后重试", Toast.LENGTH_SHORT).show()
                            }
                        }
                    },
                    onExit = { finishAffinity() }
                )
            }
        }
    }

    companion object {
        private const val EXTRA_TYPE = "risk_block_type"

        /**
         * Builds the launch intent; any caller must go through it so that onCreate can parse the
         * type name it stores.
         */
        fun intent(context: Context, type: RiskBlockType): Intent =
            Intent(context, RiskBlockActivity::class.java)
                .putExtra(EXTRA_TYPE, type.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}

/**
 * A stateless screen: all state and actions come from the caller, so recomposition only mirrors
 * the flags it receives.
 */
@Composable
private fun RiskBlockScreen(
    type: RiskBlockType,
    userId: String,
    rechecking: Boolean,
    submitting: Boolean,
    submitted: Boolean,
    onRetry: () -> Unit,
    onSubmitReview: () -> Unit,
    onExit: () -> Unit
) {
    val isAdb = type == RiskBlockType.ADB_ENABLED
    // ADB 拦截时的提示，带上 UID（若有）
    val adbMessage = (if (userId.isBlank()) "尊敬的用户，您好，" else "尊敬的UID：" + userId + "用户，您好，") +
        "当前设备开启开发调试或高危权限，系统自动开启安全保护，为了共同创造绿色和平的环境，请关闭调试、移除破解工具后重试！"
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .padding(horizontal = 32.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (isAdb) "访问已受限" else "当前设备无法使用",
                color = Color.Black,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (isAdb) adbMessage else "检测到当前设备运行环境存在异常，本设备暂时无法使用本应用。若确认为误判，可点击下方按钮申请复核，我们会尽快核查。",
                color = Color(0xFF666666),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(32.dp))
            // There are three outcomes: ADB_ENABLED always gets the retry button; any other type
            // shows the confirmation text once submitted is true, and the review button otherwise.
            // For example, DEVICE_BLACKLISTED with submitting true shows a disabled review button.
            if (isAdb) {
                Button(onClick = onRetry, enabled = !rechecking) {
                    Text(if (rechecking) "检测中…" else "已关闭，重新检测")
                }
                Spacer(Modifier.height(12.dp))
            } else if (submitted) {
                Text(
                    text = "申请已提交，我们会尽快核查",
                    color = Color(0xFF00B42A),
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(12.dp))
            } else {
                Button(onClick = onSubmitReview, enabled = !submitting) {
                    Text(if (submitting) "提交中…" else "申请复核")
                }
                Spacer(Modifier.height(12.dp))
            }
            // The exit button sits outside the branch, so it appears in every case.
            TextButton(onClick = onExit, content = RiskBlockLabels.exitButtonText)
        }
    }
}
