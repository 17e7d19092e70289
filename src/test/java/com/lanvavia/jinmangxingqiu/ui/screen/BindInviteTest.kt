/*
 * Checks binding an inviter by code in two ways. First it goes through the app's own navigation
 * from the Daily tab to the Promotion tab. Then it uses BindInviteScreen alone, where an unknown
 * code and a second bind must each be refused with the backend's message. Inviters sign in first
 * so their codes can be read through InviteRepository. The binding user signs in last, so the
 * screens act as that user.
 */
package com.lanvavia.jinmangxingqiu.ui.screen

import androidx.compose.ui.semantics.SemanticsProperties.VerticalScrollAxisRange
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import com.lanvavia.jinmangxingqiu.BackendRule
import com.lanvavia.jinmangxingqiu.PhoneRule
import com.lanvavia.jinmangxingqiu.signIn
import com.lanvavia.jinmangxingqiu.data.repository.InviteRepository
import com.lanvavia.jinmangxingqiu.ui.navigation.AppNavHost
import kotlinx.coroutines.Dispatchers
import org.junit.ClassRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BindInviteTest {
    companion object {
        @get:ClassRule
        @JvmStatic
        val backend = BackendRule()
    }

    @get:Rule
    val phone = PhoneRule(backend)

    @get:Rule
    val compose = createComposeRule(Dispatchers.Main)

    /** A user on the stand-in and their invite code. */
    private fun inviter(phone: String): Pair<String, String> {
        // Signing in makes this phone the current user, so getInviteInfo returns its own code. A
        // later signIn switches away from it.
        val user = signIn(backend.stub, phone)
        return user.nickname to inApp { get<InviteRepository>().getInviteInfo().ok().inviteCode }
    }

    @Test
    fun userWithoutInviterGoesFromDailyAndPromotionToBindAndBindsPastedCode() {
        val (inviterName, code) = inviter("13800000001")
        // Signed in last, so the screen acts for this user and not for the inviter.
        signIn(backend.stub, "13800000002")
        compose.setContent { AppNavHost(rememberNavController(), "main") }

        // Daily's invite entry opens the Promotion tab with the bind prompt.
        // The tab's loads (tasks, newbie card, invite tiers) land first: each moves the invite
        // card, and a tap on a card pushed under the bottom bar lands on 我的.
        compose.onNodeWithText("日常").performClick()
        compose.waitForText("看视频领金币")
        settle()
        // Matching on a vertical scroll range as well singles out the tab's list. onNode fails
        // when more than one node matches.
        compose.onNode(hasScrollToKeyAction() and SemanticsMatcher.keyIsDefined(VerticalScrollAxisRange))
            .performScrollToKey("invite")
        compose.onNodeWithText("去邀请").performClick()
        compose.waitForText("绑定邀请人")
        // Cancelling must close the prompt and leave the tab's own bind entry in place.
        compose.onNodeWithText("取消").performClick()
        compose.waitForText("还没有邀请人，去绑定")
        compose.onNodeWithText("绑定邀请人").assertDoesNotExist()

        compose.onNodeWithText("还没有邀请人，去绑定").performScrollTo().performClick()
        compose.waitForText("填写邀请码")
        // The code sits inside surrounding text, and the bind is still expected to succeed.
        compose.onNode(hasSetTextAction()).performTextInput("快来加入，邀请码：$code")
        compose.onNodeWithText("确认绑定").performClick()

        // Bound: back on the tab, the inviter shows.
        compose.waitForText(inviterName)
        compose.onNodeWithText("还没有邀请人，去绑定").assertDoesNotExist()
    }

    @Test
    fun unknownCodeAndSecondBindAreRefused() {
        val (_, code) = inviter("13800000003")
        val (_, otherCode) = inviter("13800000004")
        // This user was created already bound to the first inviter's code, so binding otherCode
        // later counts as a second bind.
        backend.stub.makeUser("13800000005", inviteCode = code)
        signIn(backend.stub, "13800000005")
        compose.setContent { BindInviteScreen(onBack = {}, onSuccess = {}) }

        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("ZZZZZZZZ")
        compose.onNodeWithText("确认绑定").performClick()
        compose.waitForText("邀请码不存在")

        // Replaces the refused text rather than appending to it.
        field.performTextReplacement(otherCode)
        compose.onNodeWithText("确认绑定").performClick()
        compose.waitForText("已绑定过邀请人，不能重复绑定")
    }
}
