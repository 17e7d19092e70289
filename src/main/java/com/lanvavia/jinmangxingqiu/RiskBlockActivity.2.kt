package com.lanvavia.jinmangxingqiu

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanvavia.jinmangxingqiu.risk.RiskBlockType

/** 风控拦截屏。 */
class RiskBlockActivity : ComponentActivity() {
    /**
     * Lazy, so the activity is used as a context only once it is first needed after creation.
     */
    private val store by lazy { SessionStore(this) }
    private val viewModel: RiskBlockViewModel by viewModels {
        RiskBlockViewModel.Factory(SessionRepository(store))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing type extra, or a name that matches no RiskBlockType (valueOf throws), falls
        // back to ABNORMAL_ENVIRONMENT, so the screen always opens with a valid type.
        val typeName = intent.getStringExtra(EXTRA_TYPE) ?: RiskBlockType.ABNORMAL_ENVIRONMENT.name
        val type = runCatching { RiskBlockType.valueOf(typeName) }.getOrDefault(RiskBlockType.ABNORMAL_ENVIRONMENT)
        // A missing user id becomes an empty string, which makes the ADB message drop the UID
        // part.
        val userId = intent.getStringExtra(EXTRA_USER_ID).orEmpty()
        setContent {
            JinMangTheme {
                val state by viewModel.ui.collectAsState()
                // Keyed on the flag, so the effect reruns whenever it changes; it navigates only
                // when the flag turns true.
                LaunchedEffect(state.navigateToHome) {
                    if (state.navigateToHome) {
                        startActivity(
                            Intent(this@RiskBlockActivity, MainActivity::class.java).apply {
                                // CLEAR_TOP removes any activities stacked above an existing
                                // MainActivity instance.
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            }
                        )
                        // Finishing keeps Back from returning to the block screen.
                        finish()
                    }
                }
                RiskBlockScreen(
                    type = type,
                    userId = userId,
                    rechecking = state.rechecking,
                    submitting = state.submitting,
                    submitted = state.submitted,
                    onRetry = { viewModel.retryAfterFixingAdb(this@RiskBlockActivity) },
                    onSubmitReview = { viewModel.submitReview() },
                    onExit = { exitApp() }
                )
            }
        }
    }

    private fun exitApp() {
        // finishAffinity closes every activity of this affinity in the task; finishAndRemoveTask
        // also drops the task from recents.
        finishAffinity()
        finishAndRemoveTask()
    }

    companion object {
        const val EXTRA_TYPE = "risk_block_type"
        const val EXTRA_USER_ID = "risk_block_user_id"
    }
}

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
    // Only ADB_ENABLED offers a recheck; every other type gets the review request path.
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
            if (isAdb) {
                // Disabled while a recheck runs, so checks cannot overlap.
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
            // Exit is shown in every state.
            TextButton(onClick = onExit) {
                Text("退出")
            }
        }
    }
}
