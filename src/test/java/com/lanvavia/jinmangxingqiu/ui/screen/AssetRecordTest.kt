/*
 * Runs the asset-record screen through the app's navigation against a BackendStub whose clock the
 * tests set, so each reward video gets a chosen timestamp. Gold records are checked for paging,
 * for narrowing by date, and for an older page that lands after the date changed. Cash records are
 * checked for withdrawal, team-reward and tribute rows and for the locked-tribute detail. Each
 * test signs users in, builds their history through repositories, and only then opens the screen
 * with openRecords.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.data.repository.AuthRepository
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.data.repository.WithdrawRepository
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import com.lanvavia.jinmangxingqiu.ui.navigation.Routes
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import com.lanvavia.jinmangxingqiu.data.repository.WalletRepository
import java.time.LocalDate
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetRecordTest {
    companion object {
        /**
         * The clock lives in the companion with the backend, so a time set in one test outlasts
         * that test unless it is reset. watchVideosAtNoon resets it when it finishes.
         */
        private val clock = TestClock()

        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(clock = clock) }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private lateinit var nav: NavHostController

    /**
     * Sets the whole nav host on "main" first, then navigates once idle, so the record screen sits
     * on a back stack. nav is assigned inside the composition, so it is only read after
     * setContent.
     */
    private fun openRecords(scope: String) {
        compose.setContent {
            nav = rememberNavController()
            AppNavHost(nav, "main")
        }
        compose.runOnIdle { nav.navigate(Routes.assetRecord(scope)) }
    }

    /** Reward videos at noon, 31 s apart, over the last [days] days: five a day before today, [today] today. */
    private fun watchVideosAtNoon(days: Int, today: Int) {
        val date = LocalDate.now()
        // Days run oldest first. Video i lands at noon plus 31·i seconds: 12:00:00, 12:00:31,
        // 12:01:02, 12:01:33, 12:02:04. With days = 5 and today = 2 that makes 4·5 + 2 = 22
        // videos.
        for (daysAgo in days - 1 downTo 0) {
            repeat(if (daysAgo == 0) today else 5) { i ->
                clock.setTo(date.minusDays(daysAgo.toLong()).atTime(12, 0).plusSeconds(31L * i))
                watchRewardVideo()
            }
        }
        clock.setTo(null)
    }

    @Test
    fun goldRecordsPageAndADateNarrowsThem() {
        signIn(backend.stub, "13800000020")
        // Reward videos watched at noon over five days: five a day before today, two today.
        watchVideosAtNoon(days = 5, today = 2)
        val today = LocalDate.now()

        openRecords(ASSET_SCOPE_GOLD)
        // The 22 videos at 100 gold each sum to 2200.
        compose.waitForText("汇总:2200")
        // The oldest day's first two records come with the second page.
        val list = compose.onNode(hasScrollToIndexAction())
        // The first page holds 20 rows, newest first, so index 20 lies past it. Rows 20 and 21 are
        // the oldest day's 12:00:31 and 12:00:00.
        list.performScrollToIndex(20)
        compose.waitForText("${today.minusDays(4)} 12:00:31")
        list.performScrollToIndex(21)
        compose.onNodeWithText("${today.minusDays(4)} 12:00:00").assertExists()

        val day = today.minusDays(2)
        compose.onNodeWithText("请选择日期").performClick()
        compose.onNodeWithContentDescription("Switch to text input mode").performClick()
        // The picker's text field takes the date as digits in MMddyyyy order.
        compose.onNode(hasSetTextAction()).performTextInput(day.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        compose.onNodeWithText("确定").performClick()
        // Only that day's five: the first row is its last.
        compose.waitForText("汇总:500")
        list.performScrollToIndex(0)
        // Newest first, the day's fifth video (i = 4) is at 12:00 plus 124 s, which is 12:02:04.
        compose.waitForText("$day 12:02:04")
        compose.onNodeWithText(day.toString()).assertExists()

        // A date picked while the next page is still loading: that older page no longer lands.
        val real = inApp { get<ApiService>() }
        val held = CompletableDeferred<Unit>()
        // In this delegating ApiService, page 2 returns only after held completes. That keeps
        // loadMore in flight while selectDate puts in the day's five rows. Completing held
        // afterwards must still leave 5 rows, not 5 plus the stale page.
        val vm = AssetRecordViewModel(WalletRepository(object : ApiService by real {
            override suspend fun getAssetRecords(page: Int, size: Int, startDate: String, endDate: String, scope: String) =
                real.getAssetRecords(page, size, startDate, endDate, scope).also { if (page == 2) held.await() }
        }))
        vm.load(ASSET_SCOPE_GOLD)
        waitForState { vm.uiState.value.records.size == 20 }
        vm.loadMore()
        vm.selectDate(day.toString())
        waitForState { vm.uiState.value.records.size == 5 }
        held.complete(Unit)
        settle()
        assertEquals(5, vm.uiState.value.records.size)
    }

    /** [phone], bound to [inviteCode]'s owner, signs in and earns 1000 gold: five reward videos on each of two days. */
    private fun apprenticeEarnsGold(phone: String, inviteCode: String) {
        backend.stub.makeUser(phone, inviteCode)
        signIn(backend.stub, phone)
        // Two days of five 100-gold videos give 1000 gold.
        watchVideosAtNoon(days = 2, today = 5)
    }

    @Test
    fun cashRecordsListChangesAndTheTributeLockDetailListsTheApprenticesLockedCash() {
        signIn(backend.stub, "13800000021")
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        // A tenth of the apprentice's 1000 gold is tribute: 100 gold, 0.01 元 locked.
        apprenticeEarnsGold("13800000022", code)
        // apprenticeEarnsGold left the apprentice signed in, so the inviter signs back in before
        // claiming and withdrawing.
        signIn(backend.stub, "13800000021")
        inApp {
            get<InviteRepository>().claimReward(0).ok()
            get<AuthRepository>().bindWechat("wx-13800000021").ok()
            get<WithdrawRepository>().openAccount().ok()
            // Reward tier 0 pays +1.00元 and the withdrawal takes 0.30元.
            get<WithdrawRepository>().apply(0.3).ok()
        }

        openRecords(ASSET_SCOPE_CASH)
        compose.waitForText("-0.30元")
        compose.onNodeWithText("提现扣除").assertExists()
        compose.onNodeWithText("团队达标奖励").assertExists()
        compose.onNodeWithText("+1.00元").assertExists()

        // The summary comes with the wallet, the rows with the records: two loads.
        compose.waitForText("汇总:0.71")
        compose.onNodeWithText("含待解锁 0.01元").assertExists()
        compose.onNodeWithText("汇总:0.71").performClick()
        compose.waitForText("待解锁明细")
        compose.waitForText("用户0022")
        // The apprentice's locked 0.01 shows on two nodes of the detail.
        compose.onAllNodesWithText("¥0.01").assertCountEquals(2)
    }

    @Test
    fun theApprenticesPaidWithdrawalUnlocksItsTributeIntoTheBalance() {
        signIn(backend.stub, "13800000023")
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        apprenticeEarnsGold("13800000024", code)
        // The apprentice's own first invite reward pays for a 0.30 元 withdrawal, paid at once.
        inApp {
            // This block runs while 13800000024 is still signed in. A new user bound to 24's code
            // lets 24 claim tier 0 and withdraw 0.30元.
            backend.stub.makeUser("13800000025", get<InviteRepository>().getInviteInfo().ok().inviteCode)
            get<InviteRepository>().claimReward(0).ok()
            get<AuthRepository>().bindWechat("wx-13800000024").ok()
            get<WithdrawRepository>().openAccount().ok()
            get<WithdrawRepository>().apply(0.3).ok()
        }
        // Back as the inviter, whose 0.01 tribute is now expected to be unlocked.
        signIn(backend.stub, "13800000023")

        openRecords(ASSET_SCOPE_CASH)
        compose.waitForText("进贡解锁")
        compose.onNodeWithText("+0.01元").assertExists()
        // Only the unlocked 0.01 remains, so no "含待解锁" line is shown.
        compose.waitForText("汇总:0.01")
        compose.onNodeWithText("含待解锁", substring = true).assertDoesNotExist()
    }
}
