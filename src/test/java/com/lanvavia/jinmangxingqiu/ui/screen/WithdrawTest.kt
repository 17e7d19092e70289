/*
 * Runs the withdraw page inside the app's nav host, started at the withdraw route, against one
 * backend stub kept for the class. On that backend, one WeChat id logs in without a phone. Before
 * the screen is set, users get cash through the app's repositories by binding a friend with their
 * invite code and claiming invite rewards. The tests cover an apply that passes through the WeChat
 * bind and account opening, the bind-phone prompt for a phoneless user, and refusal of an amount
 * above the balance. They also cover the records list and its paging, with a failed refresh driven
 * straight on WithdrawRecordViewModel. Each test uses its own phones, since users stay on the
 * class-wide backend.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import com.lanvavia.jinmangxingqiu.data.local.UserSession
import com.lanvavia.jinmangxingqiu.data.local.SessionStore
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.navigation.compose.rememberNavController
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.data.repository.WithdrawRepository
import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The withdraw page is laid out for a full phone height. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w412dp-h892dp")
class WithdrawTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(phonelessWechatIds = setOf("wx-no-phone")) }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    /** A signed-in user with 1.00 元 cash from the first invite reward (one friend bound). */
    private fun userWithCash(phone: String, friendPhone: String) {
        // Signed in first, so the invite code and the reward belong to this user.
        signIn(backend.stub, phone)
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        backend.stub.makeUser(friendPhone, code)
        // Claimed after the friend is bound; index 0 is the first reward, worth the 1.00 元 above.
        inApp { get<InviteRepository>().claimReward(0).ok() }
    }

    @Test
    fun withdrawBindsWeChatOpensReceivingThenLowersTheBalance() {
        userWithCash("13800000010", "13800000011")
        // Installed before the screen opens, so the bind can send its request to WeChat.
        installWeChat()
        compose.setContent { AppNavHost(rememberNavController(), "withdraw") }
        compose.waitForText("1.00")
        compose.onNodeWithText("规则").performClick()
        compose.waitForText("· 5元及以下立即到账，其余金额人工审核")
        compose.onNodeWithText("知道了").performClick()

        compose.waitForText("0.30元")
        // Lets loads still in flight land before the amount is picked.
        settle()
        compose.onNodeWithText("0.30元").performClick()
        compose.onNodeWithText("申请提现").performClick()
        // No WeChat is bound yet, so the apply stops at the bind prompt.
        compose.waitForText("需先绑定微信")
        compose.onNodeWithText("去绑定").performClick()
        // WeChat answers the bind; receiving is opened next.
        replyFromWeChat(authReply("wx-13800000010"))
        compose.waitForText("已开通")
        compose.onNodeWithText("知道了").performClick()

        // Now bound and opened, the same apply goes through.
        compose.onNodeWithText("申请提现").performClick()
        // 0.30 元 is under the 5 元 limit that the rules dialog gave for instant credit, hence 已到账
        // at once.
        compose.waitForText("已提交 0.30 元提现，当前状态：已到账")
        compose.onNodeWithText("知道了").performClick()
        // 1.00 − 0.30 = 0.70.
        compose.waitForText("0.70")
    }

    @Test
    fun withoutAPhoneTheApplyAsksToBindOneAndOpensBindPhone() {
        inApp {
            // Signs in by WeChat with the phoneless id and saves the session directly, so the
            // screen sees a signed-in user without a phone.
            val login = get<AuthRepository>().wechatLogin("wx-no-phone").ok()
            get<SessionStore>().save(UserSession(login.token, login.userId.toString(), login.nickname, login.avatar))
        }
        compose.setContent { AppNavHost(rememberNavController(), "withdraw") }
        compose.waitForText("0.30元")
        settle()
        compose.onNodeWithText("0.30元").performClick()
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForText("需先绑定手机号")
        compose.onNodeWithText("去绑定").performClick()
        // The bind-phone page, known by its confirm button.
        compose.waitForText("确认绑定")
    }

    @Test
    fun amountAboveTheBalanceIsRefused() {
        userWithCash("13800000012", "13800000013")
        inApp {
            // WeChat is bound and receiving opened beforehand, so the apply gets as far as the
            // balance check.
            get<AuthRepository>().bindWechat("wx-13800000012").ok()
            get<WithdrawRepository>().openAccount().ok()
        }
        compose.setContent { AppNavHost(rememberNavController(), "withdraw") }
        compose.waitForText("1.00")
        // 5.00 元 is an offered amount above the 1.00 元 balance.
        compose.waitForText("5.00元")
        settle()
        compose.onNodeWithText("5.00元").performClick()
        compose.onNodeWithText("申请提现").performClick()
        compose.waitForText("现金余额不足")
        compose.onNodeWithText("提现失败").assertExists()
    }

    @Test
    fun recordsListTheOrdersWithTheirStatusAndPage() {
        signIn(backend.stub, "13800000014")
        // 12.00 元 from all three invite rewards (five friends), then 21 orders of 0.30 元.
        val first = inApp {
            val code = get<InviteRepository>().getInviteInfo().ok().inviteCode
            (1..5).forEach { backend.stub.makeUser("1390001000$it", code) }
            (0..2).forEach { get<InviteRepository>().claimReward(it).ok() }
            // WeChat is bound and receiving opened so that all 21 applies go through.
            get<AuthRepository>().bindWechat("wx-13800000014").ok()
            get<WithdrawRepository>().openAccount().ok()
            // Kept as the oldest order; 20 more follow, 21 in all.
            val first = get<WithdrawRepository>().apply(0.3).ok().orderNo
            repeat(20) { get<WithdrawRepository>().apply(0.3).ok() }
            first
        }
        compose.setContent { AppNavHost(rememberNavController(), "withdraw") }
        compose.onNodeWithText("提现记录").performClick()
        // A 0.30 元 order is under the 5 元 limit, so it shows as credited.
        compose.waitForText("已到账")
        compose.onAllNodesWithText("0.30元").onFirst().assertExists()

        // The first order is the 21st: it comes with the second page.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(20)
        compose.waitForText(first)

        // A refresh that fails leaves paging where it was: the next page is the second again.
        val real = inApp { get<ApiService>() }
        var offline = false
        // Delegates to the app's ApiService; getWithdrawRecords throws an IOException while
        // offline is set.
        val vm = WithdrawRecordViewModel(WithdrawRepository(object : ApiService by real {
            override suspend fun getWithdrawRecords(page: Int, size: Int) =
                if (offline) throw IOException("offline") else real.getWithdrawRecords(page, size)
        }))
        vm.load()
        // First page: 20 of the 21 orders.
        waitForState { vm.uiState.value.records.size == 20 }
        offline = true
        vm.load()
        // The failed refresh ends with loading cleared and the 20 records kept.
        waitForState { !vm.uiState.value.loading }
        offline = false
        // Must fetch page 2, which holds the one remaining order.
        vm.loadMore()
        waitForState { !vm.uiState.value.loading }
        // 21 distinct orders in 21 rows: fetching page 1 again would give 40 rows with 20
        // distinct, and fetching page 3 would leave 20 rows.
        assertEquals(21, vm.uiState.value.records.map { it.orderNo }.toSet().size)
        assertEquals(21, vm.uiState.value.records.size)
    }
}
