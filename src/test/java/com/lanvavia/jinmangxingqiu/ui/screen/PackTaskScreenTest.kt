/*
 * Drives PackTaskScreen against the backend stub, with StandIn.fill deciding whether ads fill. A
 * banner impression is reported to the pack task and adds 10 coins to the stack, which cannot be
 * claimed at 10. In the second test, fills are off while the screen first loads. Nine more
 * impressions reported elsewhere then raise the backend's stack to 100 while the screen still
 * shows 10. The speed-up tap refreshes it, and the claim moves 100 coins into the wallet and
 * empties the stack.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.app
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.anythink.core.api.StandIn
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackTaskScreenTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule(order = 0)
    val phone = PhoneRule(backend)


    @get:Rule(order = 1)
    val compose = createComposeRule()

    @After
    fun fillAgain() {
        // The flag is static, so it is restored after every test; a test that turned it off cannot
        // starve the next one.
        StandIn.fill = true
    }

    /**
     * Reads the stack held by the backend; the cast throws if the call did not succeed.
     */
    private fun packGold() = runBlocking { (app<PackTaskRepository>().getPackTask() as ApiResult.Success).data.goldNum }

    @Test
    fun bannerImpressionIsReportedAndStacksCoins() {
        signIn(backend.stub, "13800000201")
        compose.setContent { PackTaskScreen() }

        // The banner's impression is reported and the stack shown grows to 10 ("1", "0").
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(10L, packGold())
        compose.onNodeWithText("点击领取奖励").assertIsNotEnabled()
    }

    @Test
    fun speedUpAdRefreshesTheStackAndClaimCreditsIt() {
        signIn(backend.stub, "13800000202")
        val pack = app<PackTaskRepository>()
        // One impression is reported before the screen opens, so it first shows a stack of 10.
        runBlocking { pack.reportPackTask("elsewhere-0", 10.0, "CNY") }
        // No banner or feed fills, so only the speed-up can refresh the stack.
        StandIn.fill = false
        compose.setContent { PackTaskScreen() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        StandIn.fill = true
        // Impressions counted meanwhile take the stack to the claim threshold.
        runBlocking { (1..9).forEach { pack.reportPackTask("elsewhere-$it", 10.0, "CNY") } }
        // The backend now holds 100 while the screen still shows 10, so the claim stays disabled.
        compose.onNodeWithText("点击领取奖励").assertIsNotEnabled()

        compose.onNodeWithText("点我，加速叠加金币").performClick()
        compose.waitUntil(10_000) {
            // assertIsEnabled throws until the button is enabled; runCatching turns it into a
            // polled condition.
            runCatching { compose.onNodeWithText("点击领取奖励").assertIsEnabled() }.isSuccess
        }
        compose.onNodeWithText("点击领取奖励").performClick()

        compose.waitUntil(5_000) { compose.onAllNodesWithText("已领取 100 金币").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(0L, packGold())
        assertEquals(100L, runBlocking { (app<WalletRepository>().getWallet() as ApiResult.Success).data.goldNum })
    }
}
