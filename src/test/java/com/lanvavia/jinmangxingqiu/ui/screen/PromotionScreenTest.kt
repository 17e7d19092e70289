/*
 * Checks the promotion screen and its view model under Robolectric against one backend stub, whose
 * clock the tests can stop, kept for the whole class. The first test builds an inviter with 25
 * bound members, three of them dated two days back, and lets one member earn tribute. It then
 * reads the counts and drives the team list's search, date range and paging on screen. The second
 * test drives PromotionViewModel directly through an ApiService that delegates to the app's own
 * and can hold replies of later pages. It checks that paging skips a member already shown and that
 * a refresh drops a page still loading.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.stub.BackendStub
import com.lanvavia.jinmangxingqiu.data.api.ApiService
import java.time.LocalDate
import kotlinx.coroutines.CompletableDeferred
import org.junit.Assert.assertEquals
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionScreenTest {
    companion object {
        /**
         * Kept in the companion so the class-wide backend and the tests share it; a test that
         * stops it must set it back to null, or users made later are dated in the past.
         */
        private val clock = TestClock()

        /**
         * Built once for the class, so users persist between tests; each test therefore uses its
         * own inviter and its own member numbers.
         */
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(clock = clock) }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    /**
     * Pads n to four digits after the prefix, so member(7) ends in 0007, and the tests look for
     * that member under the nickname 用户0007.
     */
    private fun member(n: Int) = "1390000%04d".format(n)

    @Test
    fun showsInviteCodeCountsAndTheTeamBySearchDateRangeAndPages() {
        signIn(backend.stub, "13800000000")
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        // Three members bound two days ago, 22 today: 25 in all, a second page past 20.
        clock.setTo(LocalDate.now().minusDays(2).atTime(12, 0))
        (1..3).forEach { backend.stub.makeUser(member(it), code) }
        // Back to real time, so members 4 to 25 count as bound today.
        clock.setTo(null)
        (4..25).forEach { backend.stub.makeUser(member(it), code) }
        // Member 7 watches a reward video: a tenth of its 100 gold is tribute.
        signIn(backend.stub, member(7))
        watchRewardVideo()
        // Back as the inviter, since the screen shows the signed-in user's promotion data.
        signIn(backend.stub, "13800000000")

        compose.setContent {
            PromotionScreen(onOpenBindPromoter = {}, showBindFailDialog = false, onBindFailConfirmed = {})
        }
        compose.waitForText(code)
        // Today's count and the total: 25 = 3 bound earlier + 22 bound today.
        compose.onNodeWithText("22").assertExists()
        compose.onNodeWithText("25").assertExists()

        // The team opens on today's range.
        compose.onNodeWithText("我的团队").performClick()
        compose.waitForText("共22人")

        compose.onNode(hasSetTextAction()).performTextInput("用户0007")
        compose.onNodeWithText("搜索").performClick()
        compose.waitForText("共1人")
        // The search field still holds the typed nickname, so the row is matched only among nodes
        // that take no text input.
        compose.waitUntilExactlyOneExists(hasText("用户0007") and !hasSetTextAction(), 10_000)
        compose.onNodeWithText("进贡 10").assertExists()

        compose.onNode(hasSetTextAction()).performTextClearance()
        val today = LocalDate.now()
        // Clicking the range label, which shows today at both ends, then 全部 removes the date
        // limit, so all 25 members are counted.
        compose.onNodeWithText("$today ~ $today").performClick()
        compose.onNodeWithText("全部").performClick()
        compose.waitForText("共25人")

        // Reaching the end of the first page asks for the next one.
        val list = compose.onNode(hasScrollToIndexAction())
        // Index 20 is the 21st row, one past the first page of 20; newest first, that page holds
        // members 25 down to 6, so member 5 leads the second page.
        list.performScrollToIndex(20)
        compose.waitForText("用户0005")
        // Index 24 is the last of the 25 rows, member 1.
        list.performScrollToIndex(24)
        compose.onNodeWithText("用户0001").assertExists()
    }

    @Test
    fun teamPagesPastAMemberWhoJoinedMeanwhileAndARefreshDropsAPageStillLoading() {
        signIn(backend.stub, "13800000001")
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        (101..145).forEach { backend.stub.makeUser(member(it), code) }
        val real = inApp { get<ApiService>() }
        val held = CompletableDeferred<Unit>()
        var holdNextPages = false
        // Delegates every call to the app's ApiService and wraps only getTeamMembers: while
        // holdNextPages is set, a reply for page 2 or later is fetched and then waits on held
        // before it is returned.
        val vm = PromotionViewModel(InviteRepository(object : ApiService by real {
            override suspend fun getTeamMembers(page: Int, size: Int, keyword: String, from: String, to: String) =
                real.getTeamMembers(page, size, keyword, from, to).also { if (holdNextPages && page > 1) held.await() }
        }))
        val members = { vm.uiState.value.teamMembers.map { it.nickname } }
        vm.refreshTeamMembers("", "", "")
        // First page: the 20 newest members, 145 down to 126.
        waitForState { members().size == 20 }
        // One more joins: the second page now starts with a member already shown, who is dropped.
        backend.stub.makeUser(member(146), code)
        vm.loadMoreTeamMembers()
        // 39 = 20 + 19: the 21st to 40th of the 46 members now start with 126, which is already
        // shown.
        waitForState { members().size == 39 && !vm.uiState.value.teamLoadingMore }
        vm.loadMoreTeamMembers()
        waitForState { !vm.uiState.value.teamLoadingMore }
        // The third page, the 41st to 46th members, ends with the oldest member, 101.
        assertEquals("用户0101", members().last())

        // A search started while the next page loads: that page, for no search, no longer lands.
        vm.refreshTeamMembers("", "", "")
        // A fresh first page now starts with the newest member, 146.
        waitForState { members().first() == "用户0146" && !vm.uiState.value.teamLoadingMore }
        holdNextPages = true
        vm.loadMoreTeamMembers()
        // Started while the page 2 reply is held; the list must show only the match and stop
        // loading more.
        vm.refreshTeamMembers("用户0123", "", "")
        waitForState { members() == listOf("用户0123") && !vm.uiState.value.teamLoadingMore }
        // Releases the held reply; settle gives it a second to land, and the list must stay
        // unchanged.
        held.complete(Unit)
        settle()
        assertEquals(listOf("用户0123"), members())
    }
}
