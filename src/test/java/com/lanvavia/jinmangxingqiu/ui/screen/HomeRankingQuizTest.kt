/*
 * Tests Home's topic list, a topic's ranking and a full quiz round against the class-wide backend.
 * Each screen is set on its own, and its callbacks are recorded in local variables. playOneRight
 * seeds scores through QuizRepository before the screen is shown. All waits go through waitFor,
 * which moves Robolectric's main-looper clock forward. Timers such as the per-question countdown
 * therefore run out without real waiting. Every test uses a fixed w412dp-h892dp screen.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.signIn
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.JinmangApp
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.QuizRepository
import com.lanvavia.jinmangxingqiu.screenTexts
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Jobs 9–11: Home topics, a topic's ranking, a quiz round, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w412dp-h892dp")
class HomeRankingQuizTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule(order = 0)
    val compose = createComposeRule()

    @get:Rule(order = 1)
    val phone = PhoneRule(backend)

    /**
     * This is a getter, so GlobalContext is read on each use.
     */
    private val koin get() = GlobalContext.get()

    /** Plays a round of [topic] outside the screens: one right answer, then settles. */
    private fun playOneRight(topic: QuizTopic) = runBlocking {
        val quiz = koin.get<QuizRepository>()
        // Starting a round returns its session and its questions. The first question gets the
        // backend's correct answer, then the round is submitted so its score is recorded.
        val start = (quiz.getQuestions(topic.name) as ApiResult.Success).data
        val first = start.questions.first().questionId
        quiz.checkAnswer(start.sessionId, first, backend.stub.correctAnswer(first))
        quiz.submitQuiz(start.sessionId)
    }

    /** Lets the main looper's clock run (100 ms a step) until [text] shows. */
    private fun ComposeContentTestRule.waitFor(text: String) {
        // The deadline is 15 s of wall-clock time. Each pass sleeps 10 ms for real and advances
        // looper time by 100 ms, however long the pass really took.
        val end = System.currentTimeMillis() + 15_000
        while (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            // On timeout, the error lists every text on screen.
            check(System.currentTimeMillis() < end) { "\"$text\" never showed: ${screenTexts()}" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    @Test
    fun homeListsTopicsWithBestScoreAndOpensRanking() {
        signIn(backend.stub, "13800000001").nickname
        playOneRight(QuizTopic.POETRY)
        var opened: QuizTopic? = null
        compose.setContent { HomeScreen(onNavigateToRanking = { opened = it }) }
        // One right answer scores 10, so POETRY's best becomes "10".
        compose.waitFor("10")
        // Cards follow the stand-in's order: MATH, POETRY, IDIOM; then the locked card.
        val texts = compose.screenTexts()
        // In the screen's text order, each "分值记录：" label is followed by its score. Only POETRY,
        // the second card, was played.
        assertEquals(listOf("0", "10", "0"), texts.indices.filter { texts[it] == "分值记录：" }.map { texts[it + 1] })
        compose.onNodeWithText("即将开放").assertExists()
        // The second "进入" belongs to POETRY's card, so the callback receives POETRY.
        compose.onAllNodesWithText("进入")[1].performClick()
        compose.waitUntil { opened != null }
        assertEquals(QuizTopic.POETRY, opened)
    }

    @Test
    fun rankingShowsBoardsAndStartsAChallenge() {
        val nickname = signIn(backend.stub, "13800000002").nickname
        playOneRight(QuizTopic.MATH)
        var starts = 0
        compose.setContent { RankingScreen(topic = QuizTopic.MATH, onBack = {}, onStart = { starts++ }) }
        // The player's nickname showing means the boards have loaded.
        compose.waitFor(nickname)
        val texts = compose.screenTexts()
        // "10分" and "答对1题" come from the round that playOneRight played.
        listOf("今日排名", "周排名", "10分", "答对1题", "上", "2").forEach { check(it in texts) { "$it missing: $texts" } }
        compose.onAllNodesWithText("战").onFirst().performClick()
        assertEquals(1, starts)
    }

    @Test
    fun quizRoundJudgesTimesOutRevivesAndSettlesOnQuit() {
        signIn(backend.stub, "13800000003").nickname
        // The splash does this once privacy is agreed; the revive ad needs the ad SDK.
        (ApplicationProvider.getApplicationContext<JinmangApp>()).initPrivacySensitiveSDKs()
        // These are the options tapped for questions 201, 202 and 204. The check below confirms
        // "A" is right for 201 and wrong for 202 before the test relies on that.
        val bank = mapOf(201L to "A. 地上霜", 202L to "A. 李白", 204L to "A. 粒粒皆辛苦")
        check(backend.stub.correctAnswer(201) == "A" && backend.stub.correctAnswer(202) != "A")
        var backs = 0
        compose.setContent { QuizScreen(topic = QuizTopic.POETRY, onBack = { backs++ }) }

        compose.waitFor("开始答题")
        compose.onNodeWithText("开始答题").performClick()
        compose.onNodeWithText(bank.getValue(201)).performClick()
        // A right answer gives a score of 10.
        compose.waitFor("得分 10")
        compose.waitFor("第2/5题")
        compose.onNodeWithText("开始答题").performClick()
        compose.onNodeWithText(bank.getValue(202)).performClick()
        // A wrong answer costs one of the three hearts.
        compose.waitFor("❤❤♡")
        // Question 3 is left alone until its 10 s run out.
        compose.waitFor("第3/5题")
        compose.onNodeWithText("开始答题").performClick()
        // The timeout costs another heart.
        compose.waitFor("❤♡♡")
        compose.waitFor("第4/5题")
        compose.onNodeWithText("开始答题").performClick()
        // This pick is expected to cost the last heart, since the next wait is for "体力耗尽".
        compose.onNodeWithText(bank.getValue(204)).performClick()

        compose.waitFor("体力耗尽")
        compose.onNodeWithText("看广告复活").performClick()
        // Reviving restores one heart, leaving "❤♡♡".
        compose.waitFor("继续答题")
        check("❤♡♡" in compose.screenTexts())
        compose.onNodeWithText("继续答题").performClick()

        // Quitting settles the round at one right of five and 10 points. "返回" then calls onBack
        // exactly once.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.waitFor("挑战结束")
        val texts = compose.screenTexts()
        check("答对1/5题" in texts && "10分" in texts) { texts.toString() }
        compose.onNodeWithText("返回").performClick()
        assertEquals(1, backs)
    }

    @Test
    fun noCardsLeftShowsTheLimitDialogInsteadOfARound() {
        val nickname = signIn(backend.stub, "13800000004").nickname
        playOneRight(QuizTopic.IDIOM)
        // playOneRight plus two more getQuestions calls start three IDIOM rounds. QuizScreen is
        // then expected to show the limit dialog instead of a question.
        repeat(2) { runBlocking { koin.get<QuizRepository>().getQuestions(QuizTopic.IDIOM.name) } }
        var inQuiz by mutableStateOf(true)
        var starts = 0
        compose.setContent {
            // inQuiz is Compose state, so when onBack flips it the content recomposes into
            // RankingScreen.
            if (inQuiz) QuizScreen(topic = QuizTopic.IDIOM, onBack = { inQuiz = false })
            else RankingScreen(topic = QuizTopic.IDIOM, onBack = {}, onStart = { starts++ })
        }
        compose.waitFor("今日挑战次数已用完")
        check("开始答题" !in compose.screenTexts())
        // Dismissing the dialog calls onBack, which swaps in the ranking.
        compose.onNodeWithText("知道了").performClick()
        compose.waitFor(nickname)
        check("今日挑战次数已用完" !in compose.screenTexts())
        compose.onAllNodesWithText("战").onFirst().performClick()
        compose.waitFor("今日挑战次数已用完")
        // The ranking's challenge button shows the same dialog and never calls onStart.
        assertEquals(0, starts)
    }
}
