/*
 * Drives the Daily tab inside the app's navigation host. It checks that a reward video credits
 * gold and starts a cooldown, that the interstitial credits its 50 gold, that the exchange, pack
 * and newbie entries open their screens, and that a reached invite tier is claimed only once. An
 * Android compose rule gives the test the activity for back presses.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.app
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.navigation.compose.rememberNavController
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DailyScreenTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    /**
     * The rule at order 0 wraps the compose rule at order 1. So the phone rule is set up before
     * the activity starts and torn down after it.
     */
    @get:Rule(order = 0)
    val phone = PhoneRule(backend)


    /**
     * An Android compose rule rather than createComposeRule, so compose.activity can be reached
     * for the back press.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<ComponentActivity>()

    /** The main screen as the app's navigation shows it, on its Daily tab. */
    private fun showDaily() {
        compose.setContent { AppNavHost(rememberNavController(), "main") }
        compose.onNodeWithText("日常").performClick()
    }

    /**
     * Polls the semantics tree until at least one node carries the text, and fails after
     * timeoutMs, which defaults to 10 s.
     */
    private fun waitForText(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the tab's list so the item is at the top, clear of the bottom bar. */
    private fun scrollTo(key: String) =
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToKey(key)

    @Test
    fun rewardVideoTaskCreditsTheRewardAndStartsItsCooldown() {
        signIn(backend.stub, "13800000101")
        showDaily()
        // A fresh user starts at 0 of 5 for the 100-gold task.
        waitForText("+100金币  今日 0/5")
        scrollTo("task_2")

        // Index 0 is the first "去观看", which belongs to the 100-gold reward-video task.
        compose.onAllNodesWithText("去观看")[0].performClick()
        waitForText("100金币已到账")
        compose.onNodeWithText("开心收下").performClick()

        waitForText("+100金币  今日 1/5")
        // Once the task is used, a countdown text containing "00:" must appear.
        compose.onNodeWithText("00:", substring = true).assertExists()
        scrollTo("wallet")
        // The credited 100 gold shows in the wallet.
        waitForText("100")
    }

    @Test
    fun entriesOpenPackTaskExchangeAndNewbieTasks() {
        signIn(backend.stub, "13800000105")
        showDaily()
        waitForText("看视频领金币")

        compose.onNodeWithText("兑换").performClick()
        waitForText("立即兑换")
        compose.onNodeWithContentDescription("关闭兑换面板").performClick()
        compose.onNodeWithText("去叠加").performClick()
        waitForText("点我，加速叠加金币")
        // Goes back through the activity's dispatcher, on the UI thread, to leave the pack screen
        // before the next entry.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("去完成").performClick()
        waitForText("注册后 24 小时内完成")
    }

    @Test
    fun interstitialTaskCreditsTheReward() {
        signIn(backend.stub, "13800000102")
        showDaily()
        waitForText("看视频领金币")
        scrollTo("task_8")

        // Task 8, the interstitial, is the last task row.
        compose.onAllNodesWithText("去观看").onLast().performClick()
        waitForText("50金币已到账")
        compose.onNodeWithText("开心收下").performClick()
        waitForText("+50金币  今日 1/5")
    }

    @Test
    fun reachedInviteTierIsClaimedOnce() {
        signIn(backend.stub, "13800000103")
        // 103 reads its code, 104 binds to it, then 103 signs back in, so its tier shows one
        // invitee.
        val code = runBlocking { (app<InviteRepository>().getInviteInfo() as ApiResult.Success).data.inviteCode }
        signIn(backend.stub, "13800000104")
        runBlocking { app<InviteRepository>().bind(code) }
        signIn(backend.stub, "13800000103")
        showDaily()
        waitForText("看视频领金币")
        scrollTo("invite")
        waitForText("已邀1人")

        // Tiers that land after the scroll grow the last card down under the bottom bar, where a
        // tap reaches the bar: the list scrolls to the card again, which brings its end above it.
        scrollTo("invite")
        compose.onNodeWithText("领取").performClick()
        waitForText("已领取")
        // The toast is read through Robolectric's ShadowToast.
        assertEquals("已领取1.00，已到账", ShadowToast.getTextOfLatestToast())
        // No claim button is left, so the tier cannot be claimed twice.
        compose.onAllNodesWithText("领取").assertCountEquals(0)
    }
}
