/*
 * Signs a user in at the backend stub, earns 1200 coins through the pack task repository, then
 * drives ManualExchangeSheet. An empty amount and one under the minimum each raise a message
 * dialog that must be dismissed. Exchanging 1000 coins leaves 200 and credits 0.09 yuan, checked
 * on the sheet and again through WalletRepository.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.app
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.data.repository.ApiResult
import com.lanvavia.jinmangxingqiu.data.repository.PackTaskRepository
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ManualExchangeSheetTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    /**
     * Here PhoneRule is the outer rule and the compose rule runs inside it.
     */
    @get:Rule(order = 0)
    val phone = PhoneRule(backend)


    @get:Rule(order = 1)
    val compose = createComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun submit(input: String) {
        // Clearing first keeps an earlier amount from being prefixed to the new one; an empty
        // input types nothing, leaving the field blank.
        compose.onNode(hasSetTextAction()).performTextClearance()
        if (input.isNotEmpty()) compose.onNode(hasSetTextAction()).performTextInput(input)
        compose.onNodeWithText("立即兑换").performClick()
    }

    @Test
    fun exchangesPartOfTheCoinsAndRefusesEmptyOrTooSmallAmounts() {
        signIn(backend.stub, "13800000301")
        // 1200 coins earned through the pack task (120 impressions, one claim).
        runBlocking {
            val pack = app<PackTaskRepository>()
            // Distinct ids show-0 to show-119, each reported at 10.0 CNY; the claim then moves the
            // stack into the wallet.
            repeat(120) { pack.reportPackTask("show-$it", 10.0, "CNY") }
            pack.claimPackTask()
        }
        compose.setContent { ManualExchangeSheet(visible = true, onDismiss = {}) }
        waitForText("金币余额：1200")

        submit("")
        // The message dialog repeats the field's placeholder.
        compose.onAllNodesWithText("请输入兑换金币数").assertCountEquals(2)
        // The dialog is closed before the next submit so the field and button are reachable again.
        compose.onNodeWithText("知道了").performClick()
        submit("500")
        compose.onAllNodesWithText("单次最少兑换1000金币").assertCountEquals(2)
        compose.onNodeWithText("知道了").performClick()

        // 1200 − 1000 leaves 200 coins, and the wallet gains 0.09 yuan.
        submit("1000")
        waitForText("兑换成功，0.09元已到账")
        waitForText("金币余额：200")
        val wallet = runBlocking { (app<WalletRepository>().getWallet() as ApiResult.Success).data }
        assertEquals(200L, wallet.goldNum)
        // The balance is a double, so it is compared within 1e-9.
        assertEquals(0.09, wallet.balance, 1e-9)
    }
}
