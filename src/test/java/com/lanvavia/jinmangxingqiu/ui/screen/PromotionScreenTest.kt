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
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromotionScreenTest {
    companion object {
        private val clock = TestClock()

        @get:ClassRule
        @JvmStatic
        val backend = BackendRule { BackendStub(clock = clock) }
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    private fun member(n: Int) = "1390000%04d".format(n)

    @Test
    fun showsInviteCodeCountsAndTheTeamBySearchDateRangeAndPages() {
        signIn(backend.stub, "13800000000")
        val code = inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
        // Three members bound two days ago, 22 today: 25 in all, a second page past 20.
        clock.setTo(LocalDate.now().minusDays(2).atTime(12, 0))
        (1..3).forEach { backend.stub.makeUser(member(it), code) }
        clock.setTo(null)
        (4..25).forEach { backend.stub.makeUser(member(it), code) }
        // Member 7 watches a reward video: a tenth of its 100 gold is tribute.
        signIn(backend.stub, member(7))
        watchRewardVideo()
        signIn(backend.stub, "13800000000")

        compose.setContent {
            PromotionScreen(onOpenBindPromoter = {}, showBindFailDialog = false, onBindFailConfirmed = {})
        }
        compose.waitForText(code)
        compose.onNodeWithText("22").assertExists()
        compose.onNodeWithText("25").assertExists()

        // The team opens on today's range.
        compose.onNodeWithText("我的团队").performClick()
        compose.waitForText("共22人")

        compose.onNode(hasSetTextAction()).performTextInput("用户0007")
        compose.onNodeWithText("搜索").performClick()
        compose.waitForText("共1人")
        compose.waitUntilExactlyOneExists(hasText("用户0007") and !hasSetTextAction(), 10_000)
        compose.onNodeWithText("进贡 10").assertExists()

        compose.onNode(hasSetTextAction()).performTextClearance()
        val today = LocalDate.now()
        compose.onNodeWithText("$today ~ $today").performClick()
        compose.onNodeWithText("全部").performClick()
        compose.waitForText("共25人")

        // Reaching the end of the first page asks for the next one.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToIndex(20)
        compose.waitForText("用户0005")
        list.performScrollToIndex(24)
        compose.onNodeWithText("用户0001").assertExists()
    }
}
