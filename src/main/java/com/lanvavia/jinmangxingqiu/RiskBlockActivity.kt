package com.lanvavia.jinmangxingqiu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
        // A missing or unknown type name makes valueOf throw, so the screen falls back to
        // DEVICE_BLACKLISTED instead of crashing.
        val type = runCatching {
            RiskBlockType.valueOf(intent.getStringExtra(EXTRA_TYPE).orEmpty())
        }.getOrDefault(RiskBlockType.DEVICE_BLACKLISTED)

        setContent {
            ZhiquheziTheme {
                val scope = rememberCoroutineScope()
                // A default UserSession is shown until the store emits its first value.
                val session by sessionStore.session.collectAsStateWithLifecycle(initialValue = UserSession())
                var rechecking by remember { mutableStateOf(false) }
                var submitting by remember { mutableStateOf(false) }
                var submitted by remember { mutableStateOf(false) }

                RiskBlockScreen(
                    type = type,
                    localUserId = session.userId,
                    rechecking = rechecking,
                    submitting = submitting,
                    submitted = submitted,
                    onRecheck = {
                        scope.launch {
                            rechecking = true
                            val result = riskControlManager.recheck()
                            rechecking = false
                            // A null result means the recheck passed. The privacy-sensitive SDKs
                            // are started before MainActivity opens, and this screen finishes so
                            // Back cannot return to it.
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
                    onRequestReview = {
                        scope.launch {
                            submitting = true
                            val ok = riskControlManager.requestReview()
                            submitting = false
                            if (ok) {
                                // Once set, submitted is never cleared here, so the screen keeps
                                // showing the submitted state.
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
         * NEW_TASK lets a non-activity context start this screen. CLEAR_TASK drops any existing
         * task, so nothing can be reached behind the block screen.
         */
        fun intent(context: Context, type: RiskBlockType): Intent =
            Intent(context, RiskBlockActivity::class.java)
                .putExtra(EXTRA_TYPE, type.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
