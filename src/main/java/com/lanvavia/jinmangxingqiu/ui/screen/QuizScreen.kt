/*
 * Plays one quiz round for a topic. The ViewModel loads questions by topic.name, and the screen
 * draws hearts, score, combo, a per-question countdown bar, the question and four options from its
 * uiState. Stacked above that are the start overlay, the out-of-hearts revive dialog that plays a
 * rewarded video through AdManager, the result dialog, the out-of-attempts dialog and the loading
 * overlay. Each user action only calls a ViewModel method or onBack; the only screen-local state
 * is adPending, which blocks repeat taps while an ad is in flight.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import android.app.Activity
import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.anythink.core.api.AdError
import com.lanvavia.jinmangxingqiu.R
import com.lanvavia.jinmangxingqiu.ad.AdFailReason
import com.lanvavia.jinmangxingqiu.ad.AdManager
import com.lanvavia.jinmangxingqiu.audio.SoundEffectPlayer
import com.lanvavia.jinmangxingqiu.ui.component.AppLoadingOverlay
import com.lanvavia.jinmangxingqiu.ui.theme.appFontFamily
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * The 0x99 alpha darkens the question panel while letting the background image show through.
 */
private val QuizPanelColor = Color(0x99000000)
private val QuizButtonColor = Color(0xFFE9C80C)
private val QuizCorrectColor = Color(0xFF6EB858)
private val QuizWrongColor = Color(0xFFFF5973)

/**
 * 答题页：加载题目后先显示「开始答题」，每题 10 秒倒计时；体力耗尽首次可看激励视频复活，
 * 返回即结算，结算结果或「次数已用完」弹窗确认后回到上一页。
 */
@Composable
fun QuizScreen(
    modifier: Modifier = Modifier,
    topic: QuizTopic,
    onBack: () -> Unit,
    viewModel: QuizViewModel = koinViewModel()
) {
    // Keyed on topic, so a different topic reloads, while recomposition with the same topic does
    // not.
    LaunchedEffect(topic) { viewModel.loadQuestions(topic.name) }
    // collectAsState keeps collecting for as long as the screen is in composition, even in the
    // background.
    val state by viewModel.uiState.collectAsState()
    val player = koinInject<SoundEffectPlayer>()
    val context = LocalContext.current
    // Blocks a second tap while the revive ad is being fetched or played.
    var adPending by remember { mutableStateOf(false) }

    // Back settles a round in progress; with nothing to settle it leaves the page.
    val back = {
        player.playClick()
        if (state.finished || state.outOfCards || state.questions.isEmpty() || state.settleRetryable != null) onBack()
        else viewModel.quit()
    }
    // The system back gesture and the on-screen arrow both run back, so they settle or leave the
    // page the same way; back is rebuilt on each recomposition and reads the latest state.
    BackHandler(onBack = back)

    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // Every size is scaled from a 412 dp wide design.
        val s = maxWidth.value / 412f
        Image(
            painter = painterResource(R.drawable.bg_main),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // The column scrolls, so long questions with images still fit on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = (16f * s).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(modifier = Modifier.fillMaxWidth().padding(top = (12f * s).dp)) {
                Image(
                    painter = painterResource(R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size((30f * s).dp, (27f * s).dp).clickable { back() }
                )
            }
            // 主题图与标题
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = (8f * s).dp)
                    .height((120f * s).dp)
                    .clip(RoundedCornerShape((10f * s).dp))
                    .border((1f * s).dp, Color.Black, RoundedCornerShape((10f * s).dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(topic.backgroundRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(topic.topTitle, color = Color.White, fontSize = (26f * s).sp, fontFamily = appFontFamily)
                    Text(topic.bottomTitle, color = Color.White, fontSize = (18f * s).sp, fontFamily = appFontFamily)
                }
            }

            // Null before questions load or after a failed load; the whole play area is hidden
            // then.
            val question = state.currentQuestion
            if (question != null) {
                // 体力、得分、连击与上一题得分
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = (12f * s).dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Filled hearts for what remains and hollow ones for what was lost, e.g. 2 of
                    // 3 shows ❤❤♡. coerceAtLeast(0) keeps repeat from throwing when hearts is
                    // below 0 or above maxHearts.
                    Text(
                        "❤".repeat(state.hearts.coerceAtLeast(0)) + "♡".repeat((state.maxHearts - state.hearts).coerceAtLeast(0)),
                        color = QuizWrongColor, fontSize = (20f * s).sp
                    )
                    Text("得分 ${state.score}", color = Color.White, fontSize = (18f * s).sp, fontFamily = appFontFamily)
                    // A combo of one or less is not shown.
                    if (state.combo > 1) Text("连击 x${state.combo}", color = QuizButtonColor, fontSize = (16f * s).sp)
                    // The last question's score appears only once an option has been chosen.
                    if (state.selectedOption != null) {
                        Text("+${state.lastQuestionScore}", color = QuizButtonColor, fontSize = (16f * s).sp)
                    }
                }
                // 倒计时
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = (8f * s).dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When totalMs is 0 the bar is empty instead of dividing by zero; 2500 of
                    // 10000 ms gives a quarter-filled bar.
                    LinearProgressIndicator(
                        progress = { if (state.totalMs > 0) state.remainingMs.toFloat() / state.totalMs else 0f },
                        modifier = Modifier.weight(1f).height((8f * s).dp),
                        color = QuizButtonColor
                    )
                    // The label rounds up, so it reads 1秒 until the time reaches 0: 1 ms and 1000
                    // ms both show 1, and 1001 ms shows 2.
                    Text(
                        "${(state.remainingMs + 999) / 1000}秒",
                        color = Color.White, fontSize = (16f * s).sp,
                        modifier = Modifier.padding(start = (8f * s).dp)
                    )
                }
                // 题目
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = (12f * s).dp)
                        .clip(RoundedCornerShape((10f * s).dp))
                        .background(QuizPanelColor)
                        .padding((12f * s).dp)
                ) {
                    // currentIndex starts at 0, hence the +1.
                    Text(
                        "第${state.currentIndex + 1}/${state.questions.size}题",
                        color = Color.White, fontSize = (14f * s).sp
                    )
                    Text(
                        question.questionText,
                        color = Color.White, fontSize = (20f * s).sp, lineHeight = (28f * s).sp,
                        modifier = Modifier.padding(top = (6f * s).dp)
                    )
                    // The image shows only when the URL is non-null and non-blank.
                    if (!question.imageUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = question.imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().height((160f * s).dp).padding(top = (8f * s).dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                // 选项 A–D：判定后选中项按对错着色
                listOf("A" to question.optionA, "B" to question.optionB, "C" to question.optionC, "D" to question.optionD)
                    .forEach { (letter, text) ->
                        val bg = when {
                            // Unselected options stay white. A selected option is green when
                            // selectedCorrect is true and red otherwise, including while
                            // selectedCorrect is still null.
                            state.selectedOption != letter -> Color.White
                            state.selectedCorrect == true -> QuizCorrectColor
                            else -> QuizWrongColor
                        }
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = (10f * s).dp)
                                .clip(RoundedCornerShape((10f * s).dp))
                                .background(bg)
                                .border((1f * s).dp, Color.Black, RoundedCornerShape((10f * s).dp))
                                .clickable {
                                    player.playClick()
                                    // The screen itself does not block a second tap after an
                                    // answer has been chosen.
                                    viewModel.selectAnswer(letter)
                                }
                                .padding((12f * s).dp)
                        ) {
                            Text("$letter. $text", color = Color.Black, fontSize = (18f * s).sp)
                        }
                    }
                // The error text sits below the options and does not hide the question.
                if (state.errorMessage != null) {
                    Text(state.errorMessage.orEmpty(), color = QuizWrongColor, fontSize = (14f * s).sp, modifier = Modifier.padding(top = (8f * s).dp))
                }
            } else if (state.errorMessage != null && !state.isLoading) {
                // 加载失败：重试
                Text(state.errorMessage.orEmpty(), color = Color.White, fontSize = (16f * s).sp, modifier = Modifier.padding(top = (40f * s).dp))
                // Retry loads the same topic again.
                QuizButton("重试", s, Modifier.padding(top = (16f * s).dp)) {
                    player.playClick()
                    viewModel.loadQuestions(topic.name)
                }
            }
            // 结算失败：可重试时给出「重试结算」
            if (!state.finished && state.settleRetryable != null && !state.isLoading) {
                Text("结算失败", color = Color.White, fontSize = (16f * s).sp, modifier = Modifier.padding(top = (16f * s).dp))
                // Only true offers a retry; false leaves just the failure text, and back then
                // leaves the page.
                if (state.settleRetryable == true) {
                    QuizButton("重试结算", s, Modifier.padding(top = (8f * s).dp)) {
                        player.playClick()
                        viewModel.retrySubmit()
                    }
                }
            }
            Spacer(modifier = Modifier.height((24f * s).dp))
        }

        // 每题开始前的「开始答题」遮罩：点后才开始计时
        if (state.intro && state.currentQuestion != null && !state.isLoading) {
            // The empty clickable with no indication swallows taps, so the options beneath can't
            // be pressed before the timer starts.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0x66000000))
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
                contentAlignment = Alignment.Center
            ) {
                QuizButton("开始答题", s) {
                    player.playClick()
                    viewModel.finishIntro()
                }
            }
        }

        // 体力耗尽：看激励视频复活或放弃
        if (state.outOfHearts && !state.finished) {
            // QuizDialog ignores outside taps and back, so the user has to revive, continue or
            // give up.
            QuizDialog(s) {
                Text("体力耗尽", color = Color.Black, fontSize = (20f * s).sp, fontFamily = appFontFamily)
                Text(
                    if (state.recoverSuccess) "复活成功，体力已恢复" else "观看广告可恢复体力继续答题",
                    color = Color(0xFF333333), fontSize = (15f * s).sp, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = (12f * s).dp)
                )
                // Holds the failure reason passed to markReviveFailed, e.g. an ad error hint.
                state.reviveHint?.let {
                    Text(it, color = QuizWrongColor, fontSize = (13f * s).sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = (8f * s).dp))
                }
                if (state.recoverSuccess) {
                    QuizButton("继续答题", s, Modifier.padding(top = (16f * s).dp)) {
                        player.playClick()
                        viewModel.continueAfterRevive()
                    }
                } else {
                    // Either flag blocks the tap: reviving comes from the ViewModel, adPending
                    // from this screen while the ad is working.
                    QuizButton(if (state.reviving || adPending) "复活中…" else "看广告复活", s, Modifier.padding(top = (16f * s).dp)) {
                        player.playClick()
                        if (state.reviving || adPending) return@QuizButton
                        // The ad needs an Activity; when the context is not one, e.g. a wrapper,
                        // the revive fails at once with the no-activity hint.
                        val activity = context as? Activity
                        if (activity == null) {
                            viewModel.markReviveFailed(AdFailReason.NO_ACTIVITY.userHint)
                            return@QuizButton
                        }
                        // Set before the show call, so a tap that comes while the ad is loading is
                        // ignored.
                        adPending = true
                        // The call returns whether the show started; each callback below clears
                        // adPending, so the button always unblocks on every outcome.
                        val started = AdManager.getInstance().showRewardVideoAd(activity, object : AdManager.AdShowCallback {
                            override fun onAdRewarded() {
                                adPending = false
                                // On reward the heart restore is left to the ViewModel, which then
                                // sets recoverSuccess.
                                viewModel.recoverHeart()
                            }

                            override fun onAdRewardFailed() {
                                adPending = false
                                viewModel.markReviveFailed("本次观看未获得奖励")
                            }

                            // Closing the ad only unblocks the button; the reward or failure is
                            // reported by the other callbacks.
                            override fun onAdClosed() {
                                adPending = false
                            }

                            override fun onAdFailed(error: AdError, reason: AdFailReason) {
                                adPending = false
                                viewModel.markReviveFailed(reason.userHint)
                            }
                        }, AdManager.SOURCE_REVIVE)
                        // A show that didn't start has already reported its failure.
                        if (!started) adPending = false
                    }
                    Text(
                        "放弃",
                        color = Color(0xFF969799), fontSize = (15f * s).sp,
                        modifier = Modifier.padding(top = (12f * s).dp).clickable {
                            player.playClick()
                            // Giving up ends the round through the ViewModel.
                            viewModel.giveUp()
                        }
                    )
                }
            }
        }

        // 结算结果
        val result = state.result
        // Both finished and a result are needed; finished with a null result shows no dialog here.
        if (state.finished && result != null) {
            QuizDialog(s) {
                Text("挑战结束", color = Color.Black, fontSize = (20f * s).sp, fontFamily = appFontFamily)
                Text("答对${result.correctCount}/${result.totalCount}题", color = Color(0xFF333333), fontSize = (16f * s).sp, modifier = Modifier.padding(top = (12f * s).dp))
                Text("${result.score}分", color = Color(0xFFFF6B00), fontSize = (28f * s).sp, fontFamily = appFontFamily, modifier = Modifier.padding(top = (8f * s).dp))
                // The bonus line is hidden when no heart bonus was earned.
                if (result.heartBonus > 0) {
                    Text("剩余体力${result.remainingHearts}，加${result.heartBonus}分", color = Color(0xFF333333), fontSize = (14f * s).sp, modifier = Modifier.padding(top = (4f * s).dp))
                }
                QuizButton("返回", s, Modifier.padding(top = (16f * s).dp)) {
                    player.playClick()
                    // Leaves the page directly, since the round has already been settled.
                    onBack()
                }
            }
        }

        if (state.outOfCards) {
            // Confirming the limit dialog leaves the page.
            ChallengeLimitDialog("今日挑战次数已用完", onBack)
        }

        if (state.isLoading) {
            // Drawn last in the Box, so it sits above the page content and the start overlay.
            AppLoadingOverlay(scale = s)
        }
    }
}

/** 答题页的黄色按钮。 */
@Composable
private fun QuizButton(text: String, s: Float, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The fixed 200-unit width makes every quiz button line up to the same size.
    Box(
        modifier = modifier
            .width((200f * s).dp)
            .clip(RoundedCornerShape((10f * s).dp))
            .background(QuizButtonColor)
            .border((1f * s).dp, Color.Black, RoundedCornerShape((10f * s).dp))
            .clickable(onClick = onClick)
            .padding(vertical = (10f * s).dp),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.Black, fontSize = (20f * s).sp, fontFamily = appFontFamily)
    }
}

/** 答题页的白色弹窗，点外部或返回不关闭。 */
@Composable
private fun QuizDialog(s: Float, content: @Composable () -> Unit) {
    // An empty onDismissRequest ignores outside taps and back; the dialog closes only when its own
    // buttons change the state that shows it.
    Dialog(onDismissRequest = {}) {
        Column(
            modifier = Modifier
                .width((288f * s).dp)
                .clip(RoundedCornerShape((16f * s).dp))
                .background(Color.White)
                .border((1f * s).dp, Color.Black, RoundedCornerShape((16f * s).dp))
                .padding((24f * s).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            content()
        }
    }
}
